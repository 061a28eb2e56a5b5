/*
 * Shows the license usage chart and the network statistics chart as two tabs, and reloads only the
 * chart on the selected tab. A click on the tab strip triggers refresh(). refreshButtonClicked()
 * first empties the caches behind the selected chart, so the reload cannot reuse old data. clean()
 * replaces both charts with new instances.
 */
package com.pelvavel;

import java.awt.event.MouseAdapter;

import javax.swing.GroupLayout;

public class JTabbedPaneStatistics extends javax.swing.JPanel {

    private javax.swing.JTabbedPane tabbedPaneStatistics;
    private JLicUsageChart licUsageChart;
    private JNetworkStatisticsChart networkStatisticsChart;

    public JTabbedPaneStatistics() {
        initComponents();
    }

    /**
     * Index 0 is the usage chart and 1 the network chart, following the order addTab is called in
     * both initComponents() and clean(); with no tab selected the index is -1 and nothing reloads.
     */
    public void refresh() {
        switch (tabbedPaneStatistics.getSelectedIndex()) {
        case 0:
            licUsageChart.reload();
            break;
        case 1:
            networkStatisticsChart.reload();
            break;
        default:
            break;
        }
    }

    /**
     * Empties the tabs and both old charts, then builds new charts and adds them in the same
     * order, so the tab indexes used by refresh() still hold. Unlike the charts made in
     * initComponents(), these new charts also reload when clicked.
     */
    public void clean() {
        tabbedPaneStatistics.removeAll();
        networkStatisticsChart.removeAll();
        licUsageChart.removeAll();

        licUsageChart = new JLicUsageChart();
        licUsageChart.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                refresh();
            }
        });

        networkStatisticsChart = new JNetworkStatisticsChart();
        networkStatisticsChart.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                refresh();
            }
        });

        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.usageStatistics"),
            licUsageChart);
        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.networkStatistics"),
            networkStatisticsChart);

        // Revalidation lays out the new charts now that they are in the tab pane.
        licUsageChart.revalidate();
        networkStatisticsChart.revalidate();
    }

    private void initComponents() {

        tabbedPaneStatistics = new javax.swing.JTabbedPane();
        tabbedPaneStatistics.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                refresh();
            }
        });

        licUsageChart = new JLicUsageChart();

        networkStatisticsChart = new JNetworkStatisticsChart();

        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.usageStatistics"),
            licUsageChart);
        tabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.networkStatistics"),
            networkStatisticsChart);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }

    /**
     * Clears the caches for the selected tab, FeatureListCache and UsageChartCache for usage or
     * the network chart's store for network, before calling refresh().
     */
    public void refreshButtonClicked() {
        switch (tabbedPaneStatistics.getSelectedIndex()) {
        case 0:
            FeatureListCache.clear(false);
            UsageChartCache.clear();
            break;
        case 1:
            JNetworkStatisticsChart.clear();
            break;
        default:
            break;
        }
        refresh();
    }
}
