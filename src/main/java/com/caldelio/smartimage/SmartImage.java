package com.caldelio.smartimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * All SmartImages should have this one method for getting the image bitmap.
 */
public interface SmartImage {
    /**
     * Callers supply a Context, so implementations can load through app resources or storage.
     */
    public Bitmap getBitmap(Context context);
}
