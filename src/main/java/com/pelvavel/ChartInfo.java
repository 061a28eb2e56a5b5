package com.pelvavel;

/**
 * Titles of a chart and of its axes; an empty right axis name means no right axis.
 */
public class ChartInfo {

	public final String chartName;
	public final String axisName;
	public final String leftYAxisName;
	/**
	 * Empty, not null, for a chart that has only a left axis.
	 */
	public final String rightYAxisName;

	public ChartInfo(String chartName, String axisName, String leftYAxisName, String rightYAxisName) {
		this.chartName = chartName;
		this.axisName = axisName;
		this.leftYAxisName = leftYAxisName;
		this.rightYAxisName = rightYAxisName;
	}
}
