package com.caldelio.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that loads its image from a SmartImage (a URL with setImageUrl) in the background.
 */
public class SmartImageView extends ImageView {

	// The image last asked for; a slower earlier load does not replace it.
	private SmartImage current;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url) {
		setImage(new WebImage(url));
	}

	public void setImage(final SmartImage image) {
		current = image;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return image.getBitmap(getContext());
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && image == current)
					setImageBitmap(bitmap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
