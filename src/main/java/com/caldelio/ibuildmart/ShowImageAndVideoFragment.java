/*
 * Builds one page of the media viewer from the MediaCenter passed as the "media center" argument.
 * The picture is fetched through the application's shared Volley image loader, with the
 * placeholder standing in when there is no URL, while loading and on error. For a video, a play
 * button starts VideoActivity with the item's media_url as its "videoId" extra.
 */
package com.caldelio.ibuildmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.caldelio.rudra.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * One page of the media viewer: the item's image, zoomable, or for a video its thumbnail with a
 * play button that opens VideoActivity.
 */
public class ShowImageAndVideoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_show_image_and_video, container, false);
		// The fragment expects its arguments to carry a serializable MediaCenter under this exact
		// key.
		final MediaCenter mediaCenter = (MediaCenter) getArguments().getSerializable("media center");
		ImageViewTouch image = (ImageViewTouch) view.findViewById(R.id.image);
		ImageView playButton = (ImageView) view.findViewById(R.id.you_tube_button);

		// As in MediaCenterAdapter, a video shows media_thumb and an image shows media_url.
		boolean isVideo = "Video".equals(mediaCenter.getMedia_type());
		String imageUrl = isVideo ? mediaCenter.getMedia_thumb() : mediaCenter.getMedia_url();
		// A null or empty URL skips the request and shows the placeholder directly.
		if (TextUtils.isEmpty(imageUrl)) {
			image.setImageResource(R.drawable.placeholder_image_thumb);
		} else {
			iBuildMartSingleton.INSTANCE.getImageLoader().get(imageUrl, ImageLoader.getImageListener(
					image, R.drawable.placeholder_image_thumb, R.drawable.placeholder_image_thumb));
		}

		if (isVideo) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), VideoActivity.class);
					// For a video, media_url holds the id that VideoActivity appends to its embed
					// URL.
					intent.putExtra("videoId", mediaCenter.getMedia_url());
					startActivity(intent);
				}
			});
		} else {
			// Hidden for images so that only videos offer playback.
			playButton.setVisibility(View.GONE);
		}
		return view;
	}
}
