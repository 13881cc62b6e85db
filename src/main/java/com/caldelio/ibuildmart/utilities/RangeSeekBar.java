/*
 * Keeps the two selected values as fractions of the span between the absolute bounds, maps them to
 * x positions for drawing and back from touches, and converts them to the bounds' type through
 * valueOf. A touch-down picks a thumb, moves drag it while min stays at or below max, and the
 * listener is told on every move only with notifyWhileDragging set, and on each up or cancel.
 */
package com.caldelio.ibuildmart.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum. Values
 * keep the type of the bounds (Integer values move in whole steps).
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final T absoluteMin, absoluteMax;
	private final double min, max;
	private final float radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// Selected values, normalized to 0..1.
	private double normalizedMin = 0, normalizedMax = 1;
	/**
	 * Null when no drag is under way, so a move without an accepted down is refused.
	 */
	private Boolean draggingMin;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		this.absoluteMax = absoluteMax;
		min = absoluteMin.doubleValue();
		max = absoluteMax.doubleValue();
		radius = 12 * getResources().getDisplayMetrics().density;
	}

	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return valueOf(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return valueOf(normalizedMax);
	}

	public void setSelectedMinValue(T value) {
		// Capped at the current max: on 0..100 with max at 40, asking for 60 leaves both thumbs at
		// 40.
		normalizedMin = Math.min(normalize(value), normalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(normalize(value), normalizedMin);
		invalidate();
	}

	private double normalize(T value) {
		// Equal bounds give 0 rather than dividing by zero; on 10..50 the value 20 gives 0.25, and
		// out-of-range values clamp to 0 or 1.
		return max == min ? 0 : Math.max(0, Math.min(1, (value.doubleValue() - min) / (max - min)));
	}

	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		// Integer and Long results round to the nearest whole: on 0..10, 0.37 gives 3.7 and so 4,
		// which is how a dragged thumb snaps to 0.4.
		double value = min + normalized * (max - min);
		if (absoluteMin instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(value));
		if (absoluteMin instanceof Long)
			return (T) Long.valueOf(Math.round(value));
		if (absoluteMin instanceof Float)
			return (T) Float.valueOf((float) value);
		return (T) Double.valueOf(value);
	}

	private float toScreenX(double normalized) {
		// Thumb centres are inset by the radius so the circles fit: width 300 and radius 12 put 0
		// at 12 and 1 at 288.
		return (float) (radius + normalized * (getWidth() - 2 * radius));
	}

	private double toNormalized(float x) {
		return getWidth() <= 2 * radius ? 0 : Math.max(0, Math.min(1, (x - radius) / (getWidth() - 2 * radius)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (3 * radius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(radius / 3);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
		canvas.drawLine(toScreenX(normalizedMin), y, toScreenX(normalizedMax), y, paint);
		canvas.drawCircle(toScreenX(normalizedMin), y, radius, paint);
		canvas.drawCircle(toScreenX(normalizedMax), y, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double touched = toNormalized(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; when both are at the same place, the side of the touch decides.
			double toMin = Math.abs(touched - normalizedMin), toMax = Math.abs(touched - normalizedMax);
			// With both thumbs at 0.5, a touch at 0.3 takes the min thumb and one at 0.7 the max
			// thumb.
			draggingMin = toMin < toMax || (toMin == toMax && touched < normalizedMin);
			// Keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
			if (draggingMin == null)
				return false;
			// Integer values snap to whole steps.
			touched = normalize(valueOf(touched));
			// The moved thumb cannot pass the other one, though the two may meet.
			if (draggingMin)
				normalizedMin = Math.min(touched, normalizedMax);
			else
				normalizedMax = Math.max(touched, normalizedMin);
			invalidate();
			if (notifyWhileDragging && listener != null)
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Ends the drag, so later moves are ignored until a new down.
			draggingMin = null;
			if (listener != null)
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			return true;
		}
		return false;
	}
}
