/*
 * Stand-in for AChartEngine's ChartFactory: makes the chart views the app shows (the doughnut chart).
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public final class ChartFactory {

	private ChartFactory() {
	}

	public static GraphicalView getDoughnutChartView(Context context, MultipleCategorySeries dataset,
			DefaultRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
