/*
 * Builds the dashboard tab of a license server GUI. It holds captioned value labels for host,
 * user, port, version, uptime, HAL, platform, extended log and machine, a list of IP addresses,
 * user and license counts, restart and shutdown buttons, a refresh button and a
 * JTabbedPaneStatistics on the right. initComponents creates and lays out every component once.
 * Afterwards refresh, called directly or through update when an UpdateScheduler notifies, reads
 * the current Status from ServerStateMonitor and rewrites the labels and list through setValues,
 * then refreshes the statistics pane. The shared static refresh button's enabled state decides
 * whether clicking it reaches the statistics pane.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Meets the LicserverGUITab contract through refresh, update and clean; all other members are
 * private wiring for the Swing components built in initComponents.
 */
@SuppressWarnings("serial")
public class JDashboard extends JPanel implements LicserverGUITab {
    
    private JPanel administrationPanel;
    private JLabel descriptionLabel;
    private JPanel generalPanel;
    private JScrollPane addrIPScrollPane;
    /**
     * Each label whose name ends in LB or Lb holds a fixed caption, and its partner without the
     * suffix holds the value that setValues rewrites.
     */
    private JLabel labelExtLogLB;
    private JLabel labelExtendedLog;
    private JLabel labelHal;
    private JLabel labelHalLB;
    private JLabel labelHostname;
    private JLabel labelHostnameLB;
    private JLabel labelLicenses;
    private JLabel labelLicensesLb;
    private JLabel labelMachineLB;
    private JLabel labelMachineType;
    private JLabel labelPlatform;
    private JLabel labelPlatformLB;
    private JLabel labelPort;
    private JLabel labelPortLB;
    private JLabel labelUptime;
    private JLabel labelUptimeLB;
    private JLabel labelUsername;
    private JLabel labelUsernameLB;
    private JLabel labelUsers;
    private JLabel labelUsersLb;
    private JLabel labelVersion;
    private JLabel labelVersionLB;
    private JList<String> listIP;
    private JButton restartButton;
    private JButton shutdownButton;
    private JPanel statistic;
    private JTabbedPaneStatistics tabbedPaneStatistics;

    // static so that enableRefreshButton can be called without an instance
    private static  JButton refreshButton;

    /**
     * Every component exists once construction returns. Construction also reassigns the static
     * refreshButton, so enableRefreshButton always acts on the button of the most recently built
     * dashboard.
     */
    public JDashboard() {
        initComponents();
    }

    /**
     * With no status available yet, the labels keep their previous text, at first the bundle
     * placeholders set in initComponents. The statistics pane is refreshed in either case.
     */
    public void refresh() {
        if (ServerStateMonitor.getServerStatus() != null) {
            setServerState();
        }
        tabbedPaneStatistics.refresh();
    }

    /**
     * Only notifications whose source is an UpdateScheduler cause a refresh; the arg value is
     * ignored and other observables do nothing.
     */
    public void update(Observable argObservable, Object arg) {
        if (argObservable instanceof UpdateScheduler) {
            refresh();
        }
    }

    /**
     * Only the statistics pane is cleared; the value labels and the IP list keep whatever
     * setValues last wrote.
     */
    public void clean() {
        tabbedPaneStatistics.clean();
    }

    private void initComponents() {
        addrIPScrollPane = new JScrollPane();
        listIP = new JList<String>();
        statistic = new JPanel();
        labelUsersLb = new JLabel();
        labelLicensesLb = new JLabel();
        labelUsers = new JLabel();
        labelLicenses = new JLabel();
        generalPanel = new JPanel();
        labelHostnameLB = new JLabel();
        labelPortLB = new JLabel();
        labelVersionLB = new JLabel();
        labelUptimeLB = new JLabel();
        labelHalLB = new JLabel();
        labelPlatformLB = new JLabel();
        labelExtLogLB = new JLabel();
        labelMachineLB = new JLabel();
        labelHostname = new JLabel();
        labelPort = new JLabel();
        labelMachineType = new JLabel();
        labelExtendedLog = new JLabel();
        labelPlatform = new JLabel();
        labelHal = new JLabel();
        labelUptime = new JLabel();
        labelVersion = new JLabel();
        labelUsernameLB = new JLabel();
        labelUsername = new JLabel();
        administrationPanel = new JPanel();
        restartButton = new JButton();
        shutdownButton = new JButton();
        descriptionLabel = new JLabel();
        // Assigning the static field here means a second dashboard takes over the shared button
        // reference from the first.
        refreshButton = new JButton();
        tabbedPaneStatistics = new JTabbedPaneStatistics();

        // This preferred size, 1100 by 707, is what a parent layout sees before any stretching.
        setPreferredSize(new Dimension(1100, 707));

        addrIPScrollPane.setBorder(BorderFactory.createTitledBorder("IP Address(es)")); // NOI18N

        listIP.setBackground(new Color(240, 240, 240));
        listIP.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addrIPScrollPane.setViewportView(listIP);

        statistic.setBorder(BorderFactory.createTitledBorder("General Statistics"));

        // The value labels below start with placeholder text from the "tab.dashboard.text" keys,
        // and setValues replaces it once a Status arrives.
        labelUsersLb.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.usersLogged"));

        labelLicensesLb.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.featuresNo"));

        labelUsers.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.usersLogged"));

        labelLicenses.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.featuresNo"));

        GroupLayout statisticLayout = new GroupLayout(statistic);
        statistic.setLayout(statisticLayout);
        // Two columns: captions right-aligned in a trailing group, values left-aligned after an
        // unrelated gap. A stretchable trailing gap of at least 448 absorbs extra width, so the
        // columns stay at the left edge.
        statisticLayout.setHorizontalGroup(statisticLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(statisticLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(statisticLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(labelLicensesLb)
                    .addComponent(labelUsersLb))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(statisticLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(labelLicenses)
                    .addComponent(labelUsers))
                .addContainerGap(448, Short.MAX_VALUE))
        );
        // Rows run users, then a fixed 20-pixel gap, then licenses; the closing container gap can
        // grow, so any extra height goes below the rows.
        statisticLayout.setVerticalGroup(statisticLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(statisticLayout.createSequentialGroup()
                .addGroup(statisticLayout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(statisticLayout.createSequentialGroup()
                        .addGroup(statisticLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(labelUsersLb)
                            .addComponent(labelUsers))
                        .addGap(20, 20, 20))
                    .addGroup(statisticLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelLicensesLb)
                        .addComponent(labelLicenses)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        generalPanel.setBorder(BorderFactory.createTitledBorder("General Information"));

        labelHostnameLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hostname"));

        labelPortLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.port"));

        labelVersionLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.version"));

        labelUptimeLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.uptime"));

        labelHalLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hal"));

        labelPlatformLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.platform"));

        labelExtLogLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.extendedLog"));

        labelMachineLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.machine"));

        labelHostname.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hostname"));

        labelPort.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.port"));

        labelMachineType.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.machine"));

        labelExtendedLog.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog"));

        labelPlatform.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.platform"));

        labelHal.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hal"));

        labelUptime.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.uptime"));

        labelVersion.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.version"));

        labelUsernameLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.username"));

        labelUsername.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.username"));

        GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
        generalPanel.setLayout(generalPanelLayout);
        // Captions share a right-aligned column and values a left-aligned one. The hostname
        // caption sits in a nested group after an 18-pixel gap. The machine row is a separate
        // sequence, so its value follows its own caption and does not line up with the value
        // column.
        generalPanelLayout.setHorizontalGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addGroup(generalPanelLayout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(labelUsernameLB)
                            .addComponent(labelPlatformLB)
                            .addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
                                .addGroup(generalPanelLayout.createSequentialGroup()
                                    .addGap(18, 18, 18)
                                    .addComponent(labelHostnameLB))
                                .addComponent(labelExtLogLB))
                            .addComponent(labelHalLB)
                            .addComponent(labelUptimeLB)
                            .addComponent(labelVersionLB)
                            .addComponent(labelPortLB))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(labelUsername)
                            .addComponent(labelPort)
                            .addComponent(labelVersion)
                            .addComponent(labelUptime)
                            .addComponent(labelHal)
                            .addComponent(labelPlatform)
                            .addComponent(labelHostname)
                            .addComponent(labelExtendedLog)))
                    .addGroup(generalPanelLayout.createSequentialGroup()
                        .addComponent(labelMachineLB)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(labelMachineType)))
                .addContainerGap(484, Short.MAX_VALUE))
        );
        // Rows appear top to bottom as hostname, username, port, version, uptime, HAL, platform
        // and extended log. The stretchable gap before the machine row pushes that row to the
        // bottom when the panel is taller than needed.
        generalPanelLayout.setVerticalGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelHostname)
                    .addComponent(labelHostnameLB))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelUsernameLB)
                    .addComponent(labelUsername))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelPortLB)
                    .addComponent(labelPort))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelVersionLB)
                    .addComponent(labelVersion))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelUptimeLB)
                    .addComponent(labelUptime))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelHalLB)
                    .addComponent(labelHal))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelPlatformLB)
                    .addComponent(labelPlatform))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelExtLogLB)
                    .addComponent(labelExtendedLog))
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(labelMachineLB)
                    .addComponent(labelMachineType)))
        );

        // These accessible names differ from the shown text and stay fixed when setValues changes
        // the labels' text.
        labelMachineType.getAccessibleContext().setAccessibleName("PhysicalLabel");
        labelExtendedLog.getAccessibleContext().setAccessibleName("ExtendedLog");
        labelPlatform.getAccessibleContext().setAccessibleName("PlatformLabel");

        administrationPanel.setBorder(BorderFactory.createTitledBorder("License Server Administration")); // NOI18N

        restartButton.setText(ApplicationResourcesBundle.getText("button.restart"));
        // The restart and shutdown actions are wired through mouseClicked rather than an action
        // listener, so they fire on a completed mouse click on the button.
        restartButton.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                restartButtonMouseClicked(evt);
            }

        });

        shutdownButton.setText(ApplicationResourcesBundle.getText("button.shutdown"));
        shutdownButton.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                shutdownButtonMouseClicked(evt);
            }

        });
        // Both buttons are pinned to a width of 120 side by side; the trailing container gap takes
        // the rest of the row.
        GroupLayout administrationPanelLayout = new GroupLayout(administrationPanel);
        administrationPanel.setLayout(administrationPanelLayout);
        administrationPanelLayout.setHorizontalGroup(administrationPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(administrationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(restartButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(shutdownButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        administrationPanelLayout.setVerticalGroup(administrationPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(administrationPanelLayout.createSequentialGroup()
                .addGroup(administrationPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(restartButton)
                    .addComponent(shutdownButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.dashboard.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        // A mouse listener still receives clicks while the button is disabled, which is why
        // refreshButtonMouseClicked checks isEnabled itself.
        refreshButton.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                refreshButtonMouseClicked();
            }

        });
        
        // The left column stacks the IP list, general panel, statistics and administration panels
        // at one shared width, at least 685 preferred for the list. The statistics tabs fill the
        // right side with a preferred width of 848. The description and refresh button span the
        // top row, with a stretchable gap keeping the button at the right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(addrIPScrollPane, GroupLayout.DEFAULT_SIZE, 685, Short.MAX_VALUE)
                            .addComponent(generalPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(statistic, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(administrationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 848, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // In the left column only the IP scroll pane may grow (preferred 304); the three panels
        // keep their preferred heights. The statistics tabs run the full height beside the column
        // with a preferred height of 644.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(refreshButton)
                    .addComponent(descriptionLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(generalPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(addrIPScrollPane, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(statistic, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(administrationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 644, Short.MAX_VALUE))
                .addContainerGap())
        );
    }

    /**
     * Each click builds a new action object and passes it to
     * LicenseServerControl.showConfirmationDialog. The restart action overrides
     * getConfirmationMessage to return null, while shutdown passes a plain ShutdownServer.
     */
    private void restartButtonMouseClicked(MouseEvent evt) {
        LicenseServerControl.showConfirmationDialog(new RestartServer() {

            public String getConfirmationMessage() {
                return null;
            }

        });
    }

    private void shutdownButtonMouseClicked(MouseEvent evt) {
        LicenseServerControl.showConfirmationDialog(new ShutdownServer());
    }

    /**
     * Clicks on a disabled button are dropped here. Otherwise the statistics pane handles the
     * refresh, and the value labels wait for the next refresh call.
     */
    private void refreshButtonMouseClicked() {
        if( refreshButton.isEnabled() ) {
            tabbedPaneStatistics.refreshButtonClicked();
        }
    }

    /**
     * The static refreshButton is assigned only in initComponents, so this must not be called
     * before a JDashboard has been constructed.
     */
    static void enableRefreshButton(boolean enable) {
        refreshButton.setEnabled(enable);
    }

    /**
     * Returns silently on null, leaving every label and the IP list unchanged. Otherwise it
     * formats the uptime, writes each Status field into its label and installs a new list model
     * for the addresses.
     */
    private void setValues(Status st) {
        String uptimeLabel = "";
        if (st == null) {
            return;
        }
        // Uptime is treated as seconds. For 93780: minutes = 1563 % 60 = 3, hours = 26 % 24 = 2,
        // days = 26 / 24 = 1.
        int minutes = st.uptime / 60 % 60;
        int hours = st.uptime / 3600 % 24;
        int days = st.uptime / 3600 / 24;
        // Days and hours are appended only when nonzero, but minutes always appear. So 93780 gives
        // 1, 2 and 3 each followed by its bundle suffix, while 59 gives just 0 and the minutes
        // suffix.
        if (days > 0) {
            uptimeLabel += days + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.days");
        }
        if (hours > 0) {
            uptimeLabel += hours + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.hours");
        }
        uptimeLabel += minutes + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.minutes");
        labelHostname.setText(st.hostname);
        labelUptime.setText(uptimeLabel);
        labelPort.setText(st.port.toString());
        labelLicenses.setText(st.licenses.toString());
        labelUsers.setText(st.users.toString());
        // The two boolean flags are shown as bundle texts for enabled or disabled, not as true or
        // false.
        labelHal.setText(st.isHalEnabled ? ApplicationResourcesBundle.getText("tab.dashboard.text.hal.enabled") : ApplicationResourcesBundle.getText("tab.dashboard.text.hal.disabled"));
        labelExtendedLog.setText(st.isExtLogEnabled ? ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.enabled") : ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.disabled"));
        labelMachineType.setText(st.machineType);
        labelPlatform.setText(st.platform);
        labelVersion.setText(st.version);
        labelUsername.setText(st.username);
        // The anonymous model captures st, so the list reads the addresses of this Status until
        // the next setValues replaces the model.
        listIP.setModel(new AbstractListModel<String>() {

            public int getSize() {
                int size = 0;
                // When ipAddresses is null, dereferencing it throws and the caught exception
                // leaves size at 0, so the list shows empty.
                try {
                    size = st.ipAddresses.length;
                } catch (NullPointerException e) {
                    // no addresses reported: empty list
                }
                return size;
            }

            public String getElementAt(int at) {
                // Three leading spaces indent each address inside the list.
                return "   " + st.ipAddresses[at];
            }

        });
    }

    /**
     * Forwards whatever ServerStateMonitor returns at this moment; a null status makes setValues
     * do nothing.
     */
    private void setServerState() {
        setValues(ServerStateMonitor.getServerStatus());
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing JDashboard. Its boxed
     * fields are read directly by setValues: uptime feeds the day, hour and minute arithmetic, and
     * ipAddresses may be null to mean no addresses.
     */
    class Status {

        public String[] ipAddresses;
        public String hostname;
        public Integer port;
        public Integer uptime;
        public Boolean isHalEnabled;
        public Integer users;
        public Integer licenses;
        public String version;
        public String platform;
        public String machineType;
        public Boolean isExtLogEnabled;
        public String username;
    }
    
}
