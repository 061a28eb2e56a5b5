/*
 * Shows the server's network statistics as a chart that grows with each reload. The chart, its
 * series list and the last timestamp are static, so every instance of this panel shares them.
 * reload builds the chart through JChart on first use and attaches it to this panel. It then asks
 * the server only for entries after lastTimestamp and appends them to the series. clear() drops
 * all three, so the next reload starts again from an empty chart.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.TimeSeries;

/**
 * Panel displaying a JFreeChart chart with the network statistics of the server.
 */
public class JNetworkStatisticsChart extends JPanel {

	private static JFreeChart chart = null;
	private static List<TimeSeries> data = null;
	/**
	 * Timestamp of the newest entry fetched so far; it is sent with the next request so only later
	 * entries are asked for, and 0 means from the start.
	 */
	private static int lastTimestamp = 0;

	public JNetworkStatisticsChart() {
		initComponents();
		LicserverClient.setNetworkChartPanel(chartPanel);
	}

	/**
	 * Fetches the statistics newer than the last ones and adds them to the chart.
	 */
	void reload() {
		// Locks the class object, the same monitor that the static synchronized clear() takes, so
		// a clear can't interleave with a half-done reload.
		synchronized (JNetworkStatisticsChart.class) {
			if (chart == null) {
				data = new ArrayList<>();
				chart = JChart.createChart(chartInfo, NetworkStatistics.class, data);
			}
			// The shared chart is attached to this panel on each reload, with the panel's
			// background.
			chart.setBackgroundPaint(chartPanel.getBackground());
			chartPanel.setChart(chart);

			NetworkStatistics[] statistics = JsonRequest.get(NetworkStatistics[].class,
					"GetNetworkStatistics&timestamp=" + lastTimestamp);
			// A null or empty answer leaves the series and lastTimestamp unchanged, so the next
			// reload asks again from the same point.
			if (statistics != null && statistics.length > 0) {
				JChart.updateData(data, NetworkStatistics.class, Arrays.asList(statistics));
				// The last element is taken as the newest, so entries must arrive in ascending
				// order; e.g. entries stamped 100, 105 and 110 set lastTimestamp to 110.
				lastTimestamp = statistics[statistics.length - 1].timestamp;
			}
		}
	}

	public static synchronized void clear() {
		chart = null;
		data = null;
		lastTimestamp = 0;
	}

	private void initComponents() {
		// An empty placeholder chart is shown until the first reload sets the shared one.
		chartPanel = new ChartPanel(ChartFactory.createLineChart("", "", "", null, PlotOrientation.HORIZONTAL, true, true, true),
				true, true, true, true, true);
		GroupLayout chartPanelLayout = new GroupLayout(chartPanel);
		chartPanel.setLayout(chartPanelLayout);
		chartPanelLayout.setHorizontalGroup(chartPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE));
		chartPanelLayout.setVerticalGroup(chartPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 401, Short.MAX_VALUE));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
	}

	/**
	 * One entry of the GetNetworkStatistics answer; its timestamp drives the incremental fetch.
	 */
	class NetworkStatistics {
		public int timestamp;
		public int connections;
		public int users;
		public float dataReceived;
		public float dataSent;
	}

	private ChartPanel chartPanel;
	/**
	 * Built once when the class loads; the time axis reuses the usage chart's label key.
	 */
	private static final ChartInfo chartInfo = new ChartInfo(ApplicationResourcesBundle.getText("tab.networkChart.label.chart.title"),
															ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.time"),
															ApplicationResourcesBundle.getText("tab.networkChart.label.chart.left"),
															ApplicationResourcesBundle.getText("tab.networkChart.label.chart.right"));
}
