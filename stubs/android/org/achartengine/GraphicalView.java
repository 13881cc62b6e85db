/*
 * Stand-in for AChartEngine's GraphicalView, here always a doughnut chart: each category of the
 * series is a ring (the first outermost), split into one segment per value in proportion to the
 * ring's total, clockwise from the renderer's start angle, each in its series renderer's colour.
 * Each segment of the outer ring is labelled outside the chart with its title (and value when the
 * renderer displays values) in the labels' colour and text size. repaint() draws the current data.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

import java.text.NumberFormat;

public class GraphicalView extends View {

	private final MultipleCategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint();
	private final RectF ring = new RectF();

	GraphicalView(Context context, MultipleCategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	/** Redraws the chart; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] margins = renderer.getMargins();
		float left = margins[1], top = margins[0];
		float width = getWidth() - margins[1] - margins[3], height = getHeight() - margins[0] - margins[2];
		float centerX = left + width / 2, centerY = top + height / 2;
		// The doughnut takes 70% of the smaller side at scale 1, leaving room for the labels.
		float radius = Math.min(width, height) * 0.35f * renderer.getScale();
		int categories = series.getCategoriesCount();
		paint.setAntiAlias(renderer.isAntialiasing());
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int category = 0; category < categories; category++) {
			// The rings fill the outer half of the radius; the inner half is the hole.
			float thickness = radius / 2 / categories;
			float middle = radius - category * thickness - thickness / 2;
			ring.set(centerX - middle, centerY - middle, centerX + middle, centerY + middle);
			double[] values = series.getValues(category);
			String[] titles = series.getTitles(category);
			double total = 0;
			for (double value : values)
				total += value;
			float angle = renderer.getStartAngle();
			for (int i = 0; i < values.length; i++) {
				float sweep = total > 0 ? (float) (values[i] / total * 360) : 0;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(thickness);
				paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
				canvas.drawArc(ring, angle, sweep, false, paint);
				if (category == 0)
					drawLabel(canvas, titles[i], values[i], angle + sweep / 2, centerX, centerY, radius);
				angle += sweep;
			}
		}
	}

	private void drawLabel(Canvas canvas, String title, double value, float angle, float centerX, float centerY,
			float radius) {
		String label = renderer.isDisplayValues() ? title + " " + NumberFormat.getInstance().format(value) : title;
		double radians = Math.toRadians(angle);
		float distance = radius + renderer.getLabelsTextSize() / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextAlign(Math.cos(radians) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
		canvas.drawText(label, centerX + (float) (Math.cos(radians) * distance),
				centerY + (float) (Math.sin(radians) * distance), paint);
	}
}
