/*
 * Stand-in for Google Play services' Google+ sharing (PlusShare). Google+ is gone, so Builder makes
 * the plain ACTION_SEND share Intent that any sharing app answers, from what it is given: the type,
 * EXTRA_TEXT holding the text followed by the content URL, and EXTRA_STREAM.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	private PlusShare() {
	}

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private CharSequence text;
		private Uri contentUrl;

		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			contentUrl = uri;
			return this;
		}

		public Builder setStream(Uri uri) {
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			return this;
		}

		public Intent getIntent() {
			CharSequence allText = text;
			if (contentUrl != null)
				allText = text == null ? contentUrl.toString() : text + " " + contentUrl;
			if (allText != null)
				intent.putExtra(Intent.EXTRA_TEXT, allText);
			return intent;
		}
	}
}
