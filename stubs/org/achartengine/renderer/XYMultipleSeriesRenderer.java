// Stand-in for achartengine (org.achartengine.renderer.XYMultipleSeriesRenderer): chart titles, axis
// ranges, colours and the renderers of the series.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private String chartTitle;
	private String xTitle;
	private String yTitle;
	/**
	 * These are only stored and have no getters; unset ranges stay 0 and label counts stay 0,
	 * while achartengine leaves ranges to fit the data and defaults to 5 labels per axis.
	 */
	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;
	private int axesColor;
	private int labelsColor;
	private int xLabels;
	private int yLabels;
	private boolean showGrid;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setChartTitle(String title) {
		this.chartTitle = title;
	}

	public void setXTitle(String title) {
		this.xTitle = title;
	}

	public void setYTitle(String title) {
		this.yTitle = title;
	}

	public void setXAxisMin(double min) {
		this.xMin = min;
	}

	public void setXAxisMax(double max) {
		this.xMax = max;
	}

	public void setYAxisMin(double min) {
		this.yMin = min;
	}

	public void setYAxisMax(double max) {
		this.yMax = max;
	}

	public void setAxesColor(int color) {
		this.axesColor = color;
	}

	public void setLabelsColor(int color) {
		this.labelsColor = color;
	}

	public void setXLabels(int labels) {
		this.xLabels = labels;
	}

	public void setYLabels(int labels) {
		this.yLabels = labels;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}
}
