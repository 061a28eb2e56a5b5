/*
 * Holds six configuration tabs that stay hidden behind a login warning until the user is logged
 * in. Each tab refreshes itself through switchTab whenever it is shown. refresh runs the login
 * first, then shows either the tabs, refreshing the selected one, or the warning.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JConfigurationPanel extends JPanel implements LicserverGUITab {

	private void initComponents() {

		tabbedPane = new javax.swing.JTabbedPane();
		licenseManagementTab = new JLicenseManagement();
		halTab = new JHalTab();
		payPerUseTab = new JPayPerUse();
		logConfigTab = new JLogConfig();
		configFileTab = new JConfigFile();
		miscTab = new JMiscTab();
		warningLabel = new JLabel();

		// ---- tabbedPane ----
		{
			// componentShown fires when this tab becomes visible, as on selection, so the tab
			// reloads its data then; every tab gets the same listener.
			licenseManagementTab.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					switchTab(e);
				}
			});

			tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.licenseManagement"),
					licenseManagementTab);

			halTab.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					switchTab(e);
				}
			});

			tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.hal"), halTab);

			payPerUseTab.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					switchTab(e);
				}
			});

			tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.payPerUse"), payPerUseTab);

			logConfigTab.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					switchTab(e);
				}
			});
			tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.logging"), logConfigTab);

			configFileTab.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					switchTab(e);
				}
			});

			tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.configFile"), configFileTab);

			miscTab.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					switchTab(e);
				}
			});

			tabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.misc"), miscTab);
		}

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The tabs and the warning share one area; equal flexible gaps around the label centre it,
		// and refresh keeps only one of the two visible.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 911, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup().addGap(0, 455, Short.MAX_VALUE).addComponent(warningLabel)
								.addGap(0, 456, Short.MAX_VALUE))));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup().addGap(0, 238, Short.MAX_VALUE).addComponent(warningLabel)
								.addGap(0, 238, Short.MAX_VALUE))));
		tabbedPane.getAccessibleContext().setAccessibleName("");
	}

	public JConfigurationPanel() {
		initComponents();
		// Both start hidden; refresh picks one once the login state is known.
		tabbedPane.setVisible(false);
		warningLabel.setVisible(false);
		warningLabel.setFont(new Font("Courier New", Font.BOLD, 16));
		warningLabel.setForeground(Color.RED);
		warningLabel.setText(ApplicationResourcesBundle.getText("tab.licservergui.error.login"));

	}

	private void switchTab(ComponentEvent e) {
		// Tabs that do not implement LicserverGUITab are left alone.
		if (e.getComponent() instanceof LicserverGUITab)
		
			((LicserverGUITab) e.getComponent()).refresh();

	}

	@Override
	public void refresh() {
		// The callback runs after the login attempt. The selected tab is cast to LicserverGUITab,
		// so every tab added here must implement it.
		JLoginPane.getInstance().login(() -> {

			tabbedPane.setVisible(JLoginPane.getInstance().isLogIn());

			if (JLoginPane.getInstance().isLogIn()) {
				((LicserverGUITab) tabbedPane.getSelectedComponent()).refresh();
				warningLabel.setVisible(false);
			} else
				warningLabel.setVisible(true);

		});

	}

	@Override
	public void update(Observable o, Object arg) {
	}

	private javax.swing.JTabbedPane tabbedPane;
	private JLicenseManagement licenseManagementTab;
	private JHalTab halTab;
	private JPayPerUse payPerUseTab;
	private JLogConfig logConfigTab;
	private JConfigFile configFileTab;
	private JMiscTab miscTab;
	private JLabel warningLabel;

}
