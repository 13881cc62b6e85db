/*
 * Stand-in for AChartEngine's DefaultRenderer: how a chart is drawn. The doughnut chart
 * (GraphicalView) uses the series renderers' colours, the start angle, scale, margins
 * {top, left, bottom, right}, antialiasing and the labels' colour and text size, with the values
 * added to the labels when displayValues is set. The legend is not drawn; showLegend is only kept.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;

public class DefaultRenderer {

	private final ArrayList<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();
	private float labelsTextSize = 10;
	private int labelsColor = Color.LTGRAY;
	private boolean displayValues;
	private int[] margins = new int[4];
	private float startAngle;
	private boolean antialiasing = true;
	private float scale = 1;
	private boolean showLegend = true;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setLabelsTextSize(float textSize) {
		labelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setDisplayValues(boolean display) {
		displayValues = display;
	}

	public boolean isDisplayValues() {
		return displayValues;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setStartAngle(float angle) {
		startAngle = angle;
	}

	public float getStartAngle() {
		return startAngle;
	}

	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}

	public boolean isAntialiasing() {
		return antialiasing;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}
}
