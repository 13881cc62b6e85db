/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer: the colour a chart draws one series (one doughnut
 * segment) in.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
