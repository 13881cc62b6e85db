package com.caldelio.ibuildmart.utilities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * A ViewPager whose pages may hold a zoomable ImageViewTouch: while the zoomed image can still
 * move in the swipe's direction, the swipe pans the image instead of turning the page.
 */
public class ImageViewTouchViewPager extends ViewPager {

	public ImageViewTouchViewPager(Context context) {
		super(context);
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ImageViewTouch)
			return ((ImageViewTouch) v).canScroll(dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
