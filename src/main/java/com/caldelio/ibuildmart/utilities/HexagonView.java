/*
 * Draws a gray hexagon outline centered in the view and sized by its shorter side; the path is
 * rebuilt on each draw.
 */
package com.caldelio.ibuildmart.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A hexagonal frame drawn over a builder's logo; the whole cell is its tap area.
 */
public class HexagonView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path hexagon = new Path();

	public HexagonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Inset so the stroke isn't clipped: a 100 by 80 view at density 1 gives center (50, 40)
		// and radius 38.
		float radius = Math.min(cx, cy) - paint.getStrokeWidth();
		hexagon.reset();
		for (int i = 0; i < 6; i++) {
			// Vertices sit at 30°, 90°, 150° and so on, with y pointing down, so one vertex is at
			// the bottom and one at the top.
			double angle = Math.PI / 3 * i + Math.PI / 6;
			float x = cx + (float) (radius * Math.cos(angle)), y = cy + (float) (radius * Math.sin(angle));
			if (i == 0)
				hexagon.moveTo(x, y);
			else
				hexagon.lineTo(x, y);
		}
		hexagon.close();
		canvas.drawPath(hexagon, paint);
	}
}
