// Stand-in for achartengine (org.achartengine.ChartFactory): makes the view of a line chart.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		// The view is built without achartengine's null and series-count checks, which throw
		// IllegalArgumentException there.
		return new GraphicalView(context, dataset, renderer);
	}
}
