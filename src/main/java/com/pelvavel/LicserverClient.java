/*
 * Builds the main client panel: a top banner, a Swing tabbed pane with five tabs passed to this
 * package's JTabbedPane control, and a bottom banner. It keeps static state shared across the
 * client: the saved server list, the current server address and the two chart panels. The
 * constructor loads the server list, sets the look and feel, pushes an event queue that records
 * user activity, builds the tabs, starts UpdateScheduler with 10, observes the dashboard and
 * starts with the tabs disabled. Whichever tab becomes shown is made the single UpdateScheduler
 * observer and refreshed at once. connectToLicenseServer clears cached data before switching the
 * address.
 */
package com.pelvavel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Class that represents LicserverGUI settings panel
 */
public class LicserverClient extends JPanel {

	/**
	 * Holds the five tabs; tabbedPaneControl is built around it once they are added.
	 */
	private javax.swing.JTabbedPane tabbedPane;

	private JHostids hostidsTab;
	private JLicStat licStatTab;

	private JTopBanner topBanner;
	private JLogViewer logViewerTab;
	private JDashboard dashboardTab;
	private JBottomBanner bottomBanner;
	private JTabbedPane tabbedPaneControl;

	private JConfigurationPanel configurationPanelTab;
	/**
	 * The one tab registered with UpdateScheduler; switchTab sets it, and refresh, clean and
	 * connectToLicenseServer act on it.
	 */
	private LicserverGUITab active_tab;

	/**
	 * Static so the static connect and address methods can reach them; each constructor call
	 * replaces serverCollection with the loaded list.
	 */
	private static ServerAddressFileManager fileManager = new ServerAddressFileManager();
	private static ServerAddressCollection serverCollection = new ServerAddressCollection();

	/**
	 * The panels come from setUsageChartPanel and setNetworkChartPanel; the hidden fields keep the
	 * chart that was showing when the pane was disabled, so setEnabledPane can restore it.
	 */
	private static ChartPanel usageChartPanel = null;
	private static JFreeChart hiddenUsageChart = null;
	private static ChartPanel networkChartPanel = null;
	private static JFreeChart hiddenNetworkChart = null;

	/**
	 * Read and written only under the LicserverClient class lock.
	 */
	private static String current_server_address = "";

	public LicserverClient() {
		// Loaded before initComponents so no tab sees the empty default collection.
		serverCollection = fileManager.load();
		
		// Set before any component is created, since Swing components take their UI delegate from
		// the look and feel at creation.
		setLookAndFeel();
		trackSystemEvents();

		initComponents();

		UpdateScheduler.getInstance().run(10);

		switchTab(dashboardTab);

		// Disables tabs and hides charts; if the chart panels have not been set yet, the method
		// stops after disabling the tabs.
		setEnabledPane(false);
	}

	/**
	 * Does nothing when no server is selected.
	 */
	public void tryToConnectToSelectedServer() {
		ServerAddress selectedServer = serverCollection.getCurrentServer();

		if (selectedServer != null) {
			connectToLicenseServer(selectedServer.getAddress());
		}
	}

	/**
	 * Sets usage chart panel to be used after refresh. Note that chart panel gets hidden
	 * when no server is connected.
	 * */
	public static synchronized void setUsageChartPanel(ChartPanel panel) {
		usageChartPanel = panel;
	}

	/**
	 * Sets network chart panel to be used after refresh. Note that chart panel gets hidden
	 * when no server is connected.
	 * */
	public static synchronized void setNetworkChartPanel(ChartPanel panel) {
		networkChartPanel = panel;
	}

	/**
	 * Get a look and feel name matching operating system (Windows, Linux or Mac).
	 */
	private String getProperLookAndFeelName() {
		// Linux and Mac both map to Metal; other systems or a missing os.name give null, so
		// setLookAndFeel keeps the default.
		String lookAndFeelName = null;
		String osName = System.getProperty("os.name");
		
		if (osName != null) {

			osName = osName.toLowerCase();
			if (osName.contains("windows")) {
				lookAndFeelName = "Windows";

			} else if (osName.contains("linux") || osName.contains("mac")) {
				lookAndFeelName = "Metal";
			}
		}

		return lookAndFeelName;
	}

	/**
	 * Try to set specific look and feel, depending on operating system
	 */
	private void setLookAndFeel() {
		// Any failure is ignored and the current look and feel stays; a name not among the
		// installed ones changes nothing.
		try {
			String lookName = getProperLookAndFeelName();
			if (lookName != null) {
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if (lookName.equals(info.getName())) {
						UIManager.setLookAndFeel(info.getClassName());
						break;
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public static ServerAddressCollection getServerCollection() {
		// These lock on the ServerAddressCollection class object, not on LicserverClient, so they
		// do not contend with the address accessors.
		synchronized (ServerAddressCollection.class) {
			return serverCollection;
		}
	}

	public static void setServerCollection(final ServerAddressCollection collection) {
		synchronized (ServerAddressCollection.class) {
			serverCollection = collection;
		}
	}

	public static ServerAddressFileManager getFileManager() {
		synchronized (ServerAddressFileManager.class) {
			return fileManager;
		}
	}

	/**
	 * A NullPointerException, for example from a chart panel not yet set, ends the method at that
	 * step without error, after the tabs have already changed state.
	 */
	public void setEnabledPane(boolean enable) {
		try {

			// Control visibility of tab's menu bullet
			tabbedPane.setEnabled(enable);
			// Control mouse or invalid call events by enable/disable all component on tabs
			enableComponents(tabbedPane, enable);
			// Workaround to avoid anti-aliased white charts when no server is connected.
			// Disable charts to workaround visual defects.
			if (!enable) {
				// Remembers the charts showing at disable time; the panels are hidden below.
				hiddenUsageChart = usageChartPanel.getChart();
				hiddenNetworkChart = networkChartPanel.getChart();
			} else {
				// Restore charts hidden while disabled.
				usageChartPanel.setChart(hiddenUsageChart);
				networkChartPanel.setChart(hiddenNetworkChart);
			}
			usageChartPanel.setVisible(enable);
			networkChartPanel.setVisible(enable);
			usageChartPanel.repaint();
			networkChartPanel.repaint();

			if (LicserverGUI.getClientWindow() != null) {
				LicserverGUI.getClientWindow().repaint();
			}
		} catch (final NullPointerException e) {}
	}

	/**
	 * Every Swing component is a Container, so the recursion reaches each leaf and gives all
	 * descendants the same state.
	 */
	public void enableComponents(Container container, boolean enable) {
		container.setEnabled(enable);
		Component[] components = container.getComponents();
		for (Component component : components) {
			component.setEnabled(enable);
			
			if (component instanceof Container) {
				enableComponents((Container) component, enable);
			}
		}
	}

	/**
	 * Connect to license server and update its status
	 */
	public static void connectToLicenseServer(final String address) {
		// An empty address is ignored and leaves the current server and caches untouched.
		if (address.isEmpty()) {
			return;
		}

		// Clear Cached data, so update won't be confused by old data
		FeatureListCache.clear(true);
		UsageChartCache.clear();
		JNetworkStatisticsChart.clear();
		JHostids.cleanHostidTable();
		// With no remembered usage chart, the next setEnabledPane(true) installs a null chart, so
		// the old server's usage is not shown again; the network chart is not reset here.
		hiddenUsageChart = null;

		// Also makes the address the collection's selected server; JsonRequest builds every URL
		// from current_server_address, so requests after this line go to the new server.
		setCurrentServerAddress(address);
		ServerStateMonitor.updateServerStatus();
		
		// Being static, this reaches the active tab through LicserverGUI's client; before that
		// client exists only the server status is updated.
		if (LicserverGUI.getClient() != null) {
			LicserverGUI.getClient().active_tab.refresh();
		}
	}

	/**
	 * Refresh actual displayed tab and tab pane control.
	 * */
	public void refresh() {
		// Refreshes only the observed tab, then the tab control.
		active_tab.refresh();
		tabbedPaneControl.refresh();
	}

	/**
	 * Clean and refresh dashboard tab if it is the displayed one.
	 * */
	public void clean() {
		// Does nothing when another tab is shown.
		if (active_tab.equals(dashboardTab) ) {
			((JDashboard)(active_tab)).clean();
			active_tab.refresh();
		}
	}

	/**
	 * Check java version
	 * 
	 * @return true if java is 7 or higher
	 */
	private static boolean isJava7() {
		// Parses java.specification.version as a float: "1.8" gives 1.8 and "11" gives 11, both
		// above 1.6.
		return (Float.parseFloat(System.getProperty("java.specification.version")) > 1.6);
	}
	
	private void setQueue() {
		EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// Pushing makes LicserverGUIEventQueue take over dispatching from the system queue, so
		// every AWT event passes through its dispatchEvent.
		eventQueue.push(new LicserverGUIEventQueue());
	}
	
	private void trackSystemEvents() {
		// The queue is pushed once: directly on older runtimes, or on newer ones from the event
		// dispatch thread via invokeAndWait, which blocks until done; any exception from it is
		// ignored.
		if (!isJava7())
			setQueue();
		
		try {
			EventQueue.invokeAndWait(() -> {
				if (isJava7())
					setQueue();
			});
		} catch (Exception ex) {}
	}

	public JTabbedPane getTabbedPaneControl() {
		return tabbedPaneControl;
	}
	
	public static String getCurrentServerAddress() {
		synchronized (LicserverClient.class) {
			return current_server_address;
		}
	}
	
	public static void setCurrentServerAddress(String new_address) {
		// The collection is updated outside the lock; only the address field is guarded.
		serverCollection.setServer(new ServerAddress(new_address));
		
		synchronized (LicserverClient.class) {
			current_server_address = new_address;
		}
	}

	/**
	 * Only key presses and mouse presses count as activity for the login pane; every event is then
	 * dispatched normally.
	 */
	class LicserverGUIEventQueue extends EventQueue{
		@Override
		public void dispatchEvent(AWTEvent event) {
			
			int eventId = event.getID();
			
			if (eventId == KeyEvent.KEY_PRESSED ||
				eventId == MouseEvent.MOUSE_PRESSED) {
				
				JLoginPane.getInstance().updateLastActivityTime();
			}
			
			super.dispatchEvent(event);
		}
	}

	/**
	 * Called from the constructor to initialize the form.
	 */
	private void initComponents() {

		tabbedPane = new javax.swing.JTabbedPane();
		dashboardTab = new JDashboard();
		hostidsTab = new JHostids();
		licStatTab = new JLicStat();
		logViewerTab = new JLogViewer();
		configurationPanelTab = new JConfigurationPanel();
		bottomBanner = new JBottomBanner();
		// These image names are passed to ImageLoader by the banner's constructor.
		topBanner = new JTopBanner("lm-x.png", "logo.png", "gradient.png");

		// Each tab listens for componentShown, fired when the tabbed pane makes it visible, and
		// becomes the observed tab.
		dashboardTab.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				switchTab(evt);
			}
		});
		
		tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.dashboard"), dashboardTab);
		
		hostidsTab.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				switchTab(evt);
			}
		});
		
		tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.hostids"), hostidsTab);
		
		licStatTab.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				switchTab(evt);
			}
		});
		
		tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.licenseUsage"), licStatTab);
		
		logViewerTab.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				switchTab(evt);
			}
		});
				
		tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.logFile"), logViewerTab);
		
		configurationPanelTab.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				switchTab(evt);
			}
		});
		
		tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.configuration"), configurationPanelTab);
		
		// The three-argument JTopBanner constructor sets no layout, so one is set here with a
		// fixed 55 px preferred height.
		topBanner.setPreferredSize(new Dimension(0, 55));

		GroupLayout topBannerLayout = new GroupLayout(topBanner);
		topBanner.setLayout(topBannerLayout);
		topBannerLayout.setHorizontalGroup(
			topBannerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		topBannerLayout.setVerticalGroup(
			topBannerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 55, Short.MAX_VALUE)
		);

		// Built only after all five tabs have been added to tabbedPane.
		tabbedPaneControl = new JTabbedPane(tabbedPane);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);

		// All three parts share the panel's full width and stretch with it.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(tabbedPaneControl, GroupLayout.PREFERRED_SIZE, 1064, Short.MAX_VALUE)
				.addComponent(bottomBanner, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(topBanner, GroupLayout.DEFAULT_SIZE, 1064, Short.MAX_VALUE)
		);
		// Stacked top to bottom: the banner at its preferred height, the tabs growing from a
		// preferred 548 px, and the bottom banner fixed at 20 px.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
								.addComponent(topBanner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tabbedPaneControl, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(bottomBanner, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
		);
	}       

	/**
	 * Changes observable tab
	 * */
	private void switchTab(LicserverGUITab tab) {
		// Set what update scheduler monitors
		UpdateScheduler.getInstance().deleteObserver(active_tab);
		// Only one tab is observed at a time: the old one is removed before the new one is added.
		// The constructor calls this with dashboardTab while active_tab is still null.
		active_tab = tab;
		UpdateScheduler.getInstance().addObserver(active_tab);

		// Force update, because other tab was monitored and new not
		// had time for it
		active_tab.refresh();
	}

	/**
	 * Changes observable tab
	 * */
	private void switchTab(ComponentEvent evt) {
		// Events from components that are not LicserverGUITab are ignored.
		if (evt.getComponent() instanceof LicserverGUITab)
			switchTab((LicserverGUITab) evt.getComponent());
	}
}
