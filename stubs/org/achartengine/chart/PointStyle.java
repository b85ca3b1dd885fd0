// Stand-in for achartengine (org.achartengine.chart.PointStyle): the marker shape of a series' points.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * achartengine also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
	 */
	CIRCLE
}
