/*
 * Builds JFreeChart time-series charts from the public fields of a record class and keeps them
 * filled from lists of those records. createChart sets up the plot. prepareSeries then creates one
 * series per non-timestamp field and puts float fields on a second dataset and axis.
 * applyColoringRules must run after that, because it needs the datasets and renderers to exist.
 * updateData later writes records into the same series list by position, so getFields must return
 * the fields in the same order on each call.
 */
package com.pelvavel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class JChart {

	/**
	 * Splits a camel-case name before each capital, capitalises each part and joins the parts with
	 * spaces; a name containing "data" gets a unit suffix. Example: "dataIn" splits into "data"
	 * and "In", giving "Data In [KBps]".
	 */
	public static String getFieldNameAsLabel(String fieldName) {

		StringBuilder nameBuilder = new StringBuilder();

		for (String word : fieldName.split("(?=[A-Z])"))
			nameBuilder.append(word.substring(0, 1).toUpperCase()).append(word.substring(1)).append(" ");

		String name = nameBuilder.toString();

		if (name.toLowerCase().contains("data"))
			name = name + " [KBps]";

		return name.trim();
	}

	public static JFreeChart createChart(ChartInfo chartInfo, Class argClass, List<TimeSeries> seriesList) {

		JFreeChart chart = ChartFactory.createTimeSeriesChart(chartInfo.chartName, chartInfo.axisName,
				chartInfo.leftYAxisName, null, true, true, false);

		chart.setTitle(new TextTitle(chartInfo.chartName));
		chart.setTextAntiAlias(true);

		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		// Dataset 0 draws as steps without point shapes; prepareSeries builds a renderer only
		// where a dataset has none, so this one is kept.
		XYLineAndShapeRenderer renderer = new XYStepRenderer();
		renderer.setDefaultShapesVisible(false);
		plot.setRenderer(renderer);

		NumberAxis leftRangeAxis = (NumberAxis) plot.getRangeAxis();
		leftRangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		// The right axis is added only when it has a name; prepareSeries maps dataset 1, which
		// holds the float fields, to axis index 1.
		if (!chartInfo.rightYAxisName.isEmpty()) {
			NumberAxis rightRangeAxis = new NumberAxis(chartInfo.rightYAxisName);

			plot.setRangeAxis(1, rightRangeAxis);
		}

		prepareSeries(seriesList, plot, argClass);

		applyColoringRules(plot, argClass);
		return chart;
	}

	public static void updateData(List<TimeSeries> seriesList, Class argClass, List<?> instances) {
		for (Object item : instances) {
			// A reflection failure skips the rest of that record, keeps the values already added
			// for it, and moves on to the next record.
			try {

				// The timestamp is read as whole seconds and multiplied by 1000 for Date's
				// milliseconds; addOrUpdate replaces any value already in that second.
				long timestamp = argClass.getField("timestamp").getLong(item);

				int seriesIndex = 0;
				for (Field field : argClass.getFields()) {

					// seriesIndex counts only non-timestamp fields, matching the order in which
					// prepareSeries appended series. getFloat also reads int fields by widening
					// them.
					if (!field.getName().equals("timestamp"))
						seriesList.get(seriesIndex++).addOrUpdate(new Second(new Date(1000L * timestamp)),
								field.getFloat(item));

				}

			} catch (NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException e1) {
			}
		}
	}

	private static void applyColoringRules(XYPlot plot, Class argClass) {
		// Maps each translated label to a fixed colour; an entry is removed once it is claimed, so
		// each colour goes to at most one series.
		Map<String, Color> colorsMap = new HashMap<String, Color>() {
			{
				put(ApplicationResourcesBundle.getText("label.chart.denials"), new Color(235, 39, 27));

				put(ApplicationResourcesBundle.getText("label.chart.used"), new Color(60, 54, 142));

				put(ApplicationResourcesBundle.getText("label.chart.borrowed"), new Color(7, 168, 65));

				put(ApplicationResourcesBundle.getText("label.chart.another"), new Color(252, 183, 30));

			}
		};

		for (int datasetIndex = 0; datasetIndex < plot.getDatasetCount(); datasetIndex++) {
			TimeSeriesCollection seriesCollection = (TimeSeriesCollection) plot.getDataset(datasetIndex);
			@SuppressWarnings("deprecation")
			XYItemRenderer renderer = plot.getRenderer(datasetIndex);

			for (int seriesIndex = 0; seriesIndex < seriesCollection.getSeriesCount(); seriesIndex++) {
				for (Map.Entry<String, Color> color : colorsMap.entrySet()) {
					String label = (String) seriesCollection.getSeriesKey(seriesIndex);
					if (label.toLowerCase().contains(color.getKey())) {
						renderer.setSeriesPaint(seriesIndex, color.getValue());
						// Removing from the map while iterating its entry set works only because
						// the loop breaks straight after.
						colorsMap.remove(color.getKey());
						break;
					}

				}
			}
		}

		// Second pass: unclaimed colours go, in HashMap order, to series that have no paint yet;
		// once the colours run out, the remaining series keep the renderer default.
		Iterator<Color> itColor = colorsMap.values().iterator();
		for (int datasetIndex = 0; datasetIndex < plot.getDatasetCount(); datasetIndex++) {
			TimeSeriesCollection seriesCollection = (TimeSeriesCollection) plot.getDataset(datasetIndex);
			@SuppressWarnings("deprecation")
			XYItemRenderer renderer = plot.getRenderer(datasetIndex);

			for (int seriesIndex = 0; seriesIndex < seriesCollection.getSeriesCount() && itColor.hasNext(); seriesIndex++) {
				if (renderer.getSeriesPaint(seriesIndex) == null) {
					renderer.setSeriesPaint(seriesIndex, itColor.next());
				}
			}
		}
	}

	private static void prepareSeries(List<TimeSeries> seriesList, XYPlot plot, Class argClass) {

		for (Field field : argClass.getFields()) {

			if (!field.getName().equals("timestamp")) {
				TimeSeries series = new TimeSeries(getFieldNameAsLabel(field.getName()));
				// Age is counted in the series' time periods; with the Second periods that
				// updateData adds, 30*24*60*60 = 2592000 keeps about 30 days.
				series.setMaximumItemAge(30 * 24 * 60 * 60);

				seriesList.add(series);
				String decimalFormat = "0";
				int datasetIndex = 0;
				// Float fields go to dataset 1 with two-decimal tooltips; all other fields go to
				// dataset 0 with whole-number tooltips.
				if (field.getType().equals(float.class)) {
					decimalFormat = "0.00";
					datasetIndex = 1;

				}

				TimeSeriesCollection dataset = (TimeSeriesCollection) plot.getDataset(datasetIndex);

				if (dataset == null) {
					dataset = new TimeSeriesCollection();
					plot.setDataset(datasetIndex, dataset);
					plot.mapDatasetToRangeAxis(datasetIndex, datasetIndex);
				}

				// The count taken before adding equals the new series' index in its dataset, which
				// the tooltip and stroke calls use.
				int seriesIndex = dataset.getSeriesCount();
				dataset.addSeries(series);
				@SuppressWarnings("deprecation")
				XYItemRenderer renderer = plot.getRenderer(datasetIndex);
				// Dataset 0 already has the step renderer, so this builds a plain line renderer
				// for dataset 1.
				if (renderer == null) {
					renderer = new XYLineAndShapeRenderer();
					((XYLineAndShapeRenderer) renderer).setDefaultShapesVisible(false);
					plot.setRenderer(datasetIndex, renderer);
				}

				renderer.setSeriesToolTipGenerator(seriesIndex, new StandardXYToolTipGenerator("{0}: ({1}, {2})",
						new SimpleDateFormat("HH:mm:ss"), new DecimalFormat(decimalFormat)));

				Stroke stroke;
				// Line width depends on the field name: 2 for connections, 3 for users, 1.5 for
				// everything else.
				if (field.getName().equals("connections"))
					stroke = new BasicStroke(2f);
				else if (field.getName().equals("users"))
					stroke = new BasicStroke(3f);
				else
					stroke = new BasicStroke(1.5f);

				renderer.setSeriesStroke(seriesIndex, stroke);
			}
		}

	}

}
