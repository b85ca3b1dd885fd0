/*
 * Fills achartengine models for a chart. buildRenderer makes one coloured, styled renderer per
 * series; setChartSettings sets titles, axis ranges and colours on it; buildDataset makes the
 * matching series in the same order, so renderer i draws series i.
 */
package com.zenvevia.amp.lib.map.gps_map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * Base of the track charts: builds the series renderers, the chart settings and the data set.
 */
public abstract class AbstractChart {

	public AbstractChart() {
	}

	/**
	 * One series renderer per colour, with the point style at the same index.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// styles needs at least as many entries as colors, or the loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
			String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
			int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * One series per title; series i takes its points from xValues.get(i) and yValues.get(i).
	 */
	protected XYMultipleSeriesDataset buildDataset(String[] titles, List<List<Double>> xValues,
			List<List<Double>> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// xValues and yValues need an entry for every title.
		for (int i = 0; i < titles.length; i++) {
			XYSeries series = new XYSeries(titles[i]);
			List<Double> xV = xValues.get(i);
			List<Double> yV = yValues.get(i);
			// Points are paired by index: each y list must be at least as long as its x list, and
			// extra y values are ignored.
			for (int k = 0; k < xV.size(); k++) {
				series.add(xV.get(k), yV.get(k));
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
}
