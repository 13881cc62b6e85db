package com.caldelio.ibuildmart.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image whose transparent parts let taps through to the views beneath, so that overlapping
 * shaped tiles each take only the taps on their own opaque pixels.
 */
public class PolygonImageView extends ImageView {

	private OpaqueAreaClickListener listener;

	public PolygonImageView(Context context) {
		super(context);
	}

	public PolygonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnOpaqueAreaClickListener(OpaqueAreaClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return isOpaqueAt((int) event.getX(), (int) event.getY());
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null
				&& isOpaqueAt((int) event.getX(), (int) event.getY()))
			listener.onOpaqueAreaClicked(this);
		return true;
	}

	/** Draws the one pixel at (x, y) as the view shows it and reads its alpha. */
	private boolean isOpaqueAt(int x, int y) {
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pixel);
		canvas.translate(-x, -y);
		draw(canvas);
		return Color.alpha(pixel.getPixel(0, 0)) != 0;
	}
}
