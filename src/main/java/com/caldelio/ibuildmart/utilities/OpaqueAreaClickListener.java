package com.caldelio.ibuildmart.utilities;

import android.view.View;

/**
 * Told of a tap on an opaque pixel of a PolygonImageView.
 */
public interface OpaqueAreaClickListener {
	void onOpaqueAreaClicked(View view);
}
