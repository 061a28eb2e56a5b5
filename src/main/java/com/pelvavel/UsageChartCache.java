package com.pelvavel;

import java.util.HashMap;
import java.util.Map;

import com.pelvavel.JLicStatFeatures.Feature;

/**
 * The usage chart of each feature with the data already fetched for it.
 */
public class UsageChartCache {

	/**
	 * Keyed by Feature, so lookups rely on its equals and hashCode; clear() forgets every chart.
	 */
	private static final Map<Feature, JLicUsageChart.ChartWithData> charts = new HashMap<>();

	public static synchronized JLicUsageChart.ChartWithData getChart(Feature feature) {
		return charts.get(feature);
	}

	public static synchronized void add(Feature feature, JLicUsageChart.ChartWithData chart) {
		charts.put(feature, chart);
	}

	public static synchronized void clear() {
		charts.clear();
	}
}
