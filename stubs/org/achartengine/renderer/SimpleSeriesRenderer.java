// Stand-in for achartengine (org.achartengine.renderer.SimpleSeriesRenderer): the colour of a series.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	/**
	 * This starts at 0, while achartengine starts at blue.
	 */
	private int color;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
