/*
 * Shows a line chart of license usage for the feature picked in a combo box, loading the feature
 * list and each feature's statistics from the server. A reload starts from the combo box or from
 * an UpdateScheduler notification, and runs only when the semaphore is free. It reuses or creates
 * the feature's cached chart, and a background thread then pulls statistics in batches and queues
 * each batch onto the Swing thread. Controls stay disabled while the thread runs, and the
 * semaphore is released on the Swing thread after the last queued update, so only one load runs at
 * a time.
 */
package com.pelvavel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.TimeSeries;

import com.pelvavel.JLicStatFeatures.Feature;

/**
 * Panel displaying a JFreeChart chart with license usage statistics of the
 * selected feature.
 */
public class JLicUsageChart extends JPanel implements Observer {

	/**
	 * One permit: tryAcquire in reload drops any reload requested while a load is running, rather
	 * than queueing it.
	 */
	private Semaphore sem = new Semaphore(1);

	/**
	 * Cached chart with its series list and its fetch cursor: lastTimestamp is where the next
	 * statistics request starts and lastUsed is the usage count of the newest point, 1 and 0
	 * before any data arrives.
	 */
	class ChartWithData {
		final JFreeChart chart;
		final List<TimeSeries> data;
		int lastTimestamp;
		int lastUsed;

		ChartWithData(JFreeChart chart, List<TimeSeries> data) {
			this.chart = chart;
			this.data = data;
			this.lastTimestamp = 1;
			this.lastUsed = 0;
		}
	}

	/**
	 * Constructor of JLicUsageChart.
	 */
	public JLicUsageChart() {
		// Components are built first because chartPanel is handed to LicserverClient on the next
		// line.
		initComponents();
		LicserverClient.setUsageChartPanel(chartPanel);
		if (FeatureListCache.isEmpty()) {
			getFeaturesList();
		}
		createFeatureListFromCache();
	}

	private void createFeatureListFromCache() {
		featuresComboBox.setModel(new DefaultComboBoxModel<>(FeatureListCache.getDisplayList().toArray()));
		// Setting the index fires the box's action listener, which saves the index and calls
		// reload.
		selectFeature(FeatureListCache.getLastSelectedFeature());
	}

	/**
	 * When scheduler for updating some data updates then method reload() is called.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof UpdateScheduler) 
			reload();
	}
	void reload() {
		// A failed tryAcquire returns without waiting, so a notification or selection that arrives
		// mid-load is ignored.
		if (sem.tryAcquire()) {
			if (FeatureListCache.isEmpty()) {
				getFeaturesList();
				// Rebuilding the list selects the saved feature; the reload this fires is dropped
				// because the permit is held, and the usage load below runs instead.
				createFeatureListFromCache();
			}
			getLicenseUsage();
		}
	}

	private void selectFeature(int f) {
		// Out-of-range indexes, such as -1 or an index saved before the list got shorter, leave
		// the selection unchanged.
		if (f >= 0 && f < featuresComboBox.getItemCount()) {
			featuresComboBox.setSelectedIndex(f);
		}
	}

	private void getFeaturesList() {
		final Feature[] features = JsonRequest.get(Feature[].class,
				"GetFeatures");
		// A null reply adds nothing, so the cache stays empty and the next reload asks again.
		if (features != null) {
			for (Feature f : features) {
				FeatureListCache.add(f);
			}
		}
	}

	private void getLicenseUsage() {
		FeatureListCache
				.setLastSelectedFeature(featuresComboBox.getSelectedIndex());
		final Feature selectedFeature = FeatureListCache.getCurrentFeature();
		// With no current feature the chart is cleared and the permit is released here, since no
		// thread is started to release it.
		if (selectedFeature == null) {
			chartPanel.setChart(null);
			sem.release();
			return;
		}
		// disabled from the start of the reload, before its fetch begins
		SwingUtilities.invokeLater(() -> {
			featuresComboBox.setEnabled(false);
			JDashboard.enableRefreshButton(false);
		});
		// The thread holds the permit from here until the final invokeLater releases it.
		new Thread(() -> {
			ChartWithData chartWithData = UsageChartCache
					.getChart(selectedFeature);
			if (chartWithData == null) {
				List<TimeSeries> data = new ArrayList<>();
				final JFreeChart chart = JChart.createChart(chartInfo,
						LicenseUsage.class, data);
				chartWithData = new ChartWithData(chart, data);
				UsageChartCache.add(selectedFeature, chartWithData);
			}
			final ChartWithData shownChart = chartWithData;
			SwingUtilities.invokeLater(() -> {
				shownChart.chart.setBackgroundPaint(chartPanel.getBackground());
				chartPanel.setChart(shownChart.chart);
				// Notification stays off while batches arrive, so the chart is not redrawn for
				// each one.
				shownChart.chart.setNotify(false);
			});
			// Each call fetches one batch; the loop ends when a call returns false.
			while (getDataAndUpdateChart(chartWithData, selectedFeature))
				;
			// freed together with the controls, so that a feature chosen once they are enabled is drawn
			SwingUtilities.invokeLater(() -> {
				// This task is queued after every data update from the loop, and invokeLater runs
				// tasks in order, so turning notification back on draws the complete data.
				shownChart.chart.setNotify(true);
				featuresComboBox.setEnabled(true);
				JDashboard.enableRefreshButton(true);
				sem.release();
			});
		}).start();
	}

	private LicenseUsage[] getFeatureStatistics(int lastTimestamp, Feature feature, int numOfStats) {
		String requestFormat = "GetFeatureStatistics&featureName=%s&featureVersion=%s&timestamp=%d&timeDirection=%s"
				+ "&numOfStats=%d&licenseKey0=%d&licenseKey1=%d&licenseKey2=%d&licenseKey3=%d&licenseKey4=%d&licenseKey5=%d";

		final String statsRequest = String.format(requestFormat,
				feature.feature, feature.version, lastTimestamp, "newer",
				numOfStats, feature.licenseKey0, feature.licenseKey1,
				feature.licenseKey2, feature.licenseKey3, feature.licenseKey4,
				feature.licenseKey5);
		return JsonRequest.get(LicenseUsage[].class, statsRequest);
	}

	private void updateTimestamps(ArrayList<LicenseUsage> newStats, ChartWithData usageStats) {
		// newStats must be non-empty; the cursor moves to its last entry, where the next request
		// starts.
		usageStats.lastTimestamp = newStats.get(newStats.size() - 1).timestamp;
		usageStats.lastUsed = newStats.get(newStats.size() - 1).used;
	}

	private boolean getDataAndUpdateChart(ChartWithData usageStats, Feature feature) {
		final int max_stats_per_request = 128;
		// Current time in whole seconds, rounded down to the minute: for example, 1,000,125,000 ms
		// gives 16,668 minutes and so 1,000,080.
		final int roundedTimestamp = (int) ((System.currentTimeMillis() / 60000L) * 60L);
		boolean ret = true;
		LicenseUsage statistics[] = getFeatureStatistics(usageStats.lastTimestamp, feature, max_stats_per_request);
		// A failed request stops the loop and leaves the cursor unchanged.
		if (statistics == null) return false;
		ArrayList<LicenseUsage> stats = new ArrayList<LicenseUsage>(Arrays.asList(statistics));
		// An empty batch means no newer data. If the current minute is past the cursor, a point
		// with the last usage count is added at that minute so the line reaches the present, and
		// the loop still ends. For example, cursor 1,000,020 and rounded time 1,000,080 add a
		// point at 1,000,080, and a second call in the same minute returns false at once.
		if (statistics.length == 0) {
			if (roundedTimestamp <= usageStats.lastTimestamp) return false;
			stats.add(new LicenseUsage(roundedTimestamp, usageStats.lastUsed, 0));
			ret = false;
		}
		updateTimestamps(stats, usageStats);
		// the chart is drawn on the Swing thread: its data changes there too, in order
		SwingUtilities.invokeLater(() -> JChart.updateData(usageStats.data, LicenseUsage.class, stats));
		// Stores the chart again with its advanced cursor, so the next reload of this feature asks
		// only for newer records.
		UsageChartCache.add(feature, usageStats);
		// A non-empty batch returns true even when it holds fewer than 128 records, so loading
		// ends only after an empty or failed reply.
		return ret;
	}

	private void initComponents() {

		// Placeholder chart with no dataset, shown until a feature's chart is set.
		chartPanel = new ChartPanel(ChartFactory.createLineChart("", "", "", null, PlotOrientation.HORIZONTAL, true, true, true),
				true, true, true, true, true);
		featuresComboBox = new JComboBox<>();
		GroupLayout chartPanelLayout = new GroupLayout(chartPanel);
		chartPanel.setLayout(chartPanelLayout);
		chartPanelLayout
				.setHorizontalGroup(chartPanelLayout.createParallelGroup(
						GroupLayout.Alignment.LEADING).addGap(0, 0,
						Short.MAX_VALUE));
		chartPanelLayout.setVerticalGroup(chartPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0,
						401, Short.MAX_VALUE));
		featuresComboBox
				.addActionListener((ActionEvent evt) -> {
					featuresComboBoxActionPerformed(evt);
				});

		JLabel featureLabel = new JLabel();
		featureLabel.setText(ApplicationResourcesBundle.getText("tab.licUsageChart.label.feature"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addGap(10, 10, 10)
												.addGroup(layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(layout.createSequentialGroup()
														.addComponent(featureLabel)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(featuresComboBox,GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE)))
														.addGap(0, 330, Short.MAX_VALUE))
										.addGroup(layout.createSequentialGroup()
												.addContainerGap()
												.addComponent(chartPanel,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(featureLabel)
										.addComponent(featuresComboBox,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)											
								.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addContainerGap()));
	}

	private void featuresComboBoxActionPerformed(ActionEvent evt) {
		final JComboBox box = (JComboBox) evt.getSource();
		// Saves the choice before reload, which reads the index again; while a load runs the box
		// is disabled and any reload is dropped.
		FeatureListCache.setLastSelectedFeature(box.getSelectedIndex());
		reload();
	}

	private JComboBox<Object> featuresComboBox;
	private ChartPanel chartPanel;
	/**
	 * Titles shared by every feature's chart, read once from the resource bundle.
	 */
	private static final ChartInfo chartInfo = new ChartInfo(ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.title"),
															ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.time"),
															ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.licensesNo"),
															"");
}
