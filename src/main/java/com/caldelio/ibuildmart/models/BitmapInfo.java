/*
 * Pairs a decoded Bitmap with its image name, both fixed at construction, with the name coming
 * first in the constructor.
 */
package com.caldelio.ibuildmart.models;

import android.graphics.Bitmap;

public class BitmapInfo {
    private Bitmap bitmap;
    private String imageName;

    public BitmapInfo(String imageName, Bitmap bitmap) {
        this.imageName = imageName;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImageName() {
        return imageName;
    }
}
