/*
 * Gives a URL's bitmap from a process-wide memory cache keyed by the URL, or else downloads and
 * decodes it with 30-second timeouts and caches it. A failure is printed and returns null, which
 * is not cached, so a later call tries again.
 */
package com.caldelio.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An image at a URL, downloaded once and then kept in memory.
 */
public class WebImage implements SmartImage {

	/**
	 * Capacity is in bytes, as sizeOf counts each bitmap's bytes: a 256 MB heap allows 16 MB.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private final String url;

	public WebImage(String url) {
		this.url = url;
	}

	/** The bitmap, or null when it cannot be fetched or decoded. */
	public Bitmap getBitmap(Context context) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null)
			return bitmap;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream input = connection.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap != null)
			cache.put(url, bitmap);
		return bitmap;
	}
}
