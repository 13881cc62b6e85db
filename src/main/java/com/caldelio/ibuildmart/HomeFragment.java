/*
 * Drives the home screen: it shows a logo read from external storage, wires three navigation tiles
 * and a video icon to activities, and runs a carousel of project images. The carousel cycles
 * through the carousel list held by iBuildMartSingleton, advancing every 15 seconds through a
 * Handler that reposts the same Runnable until onDestroy removes it. Two stacked ImageViews take
 * turns: one fades out holding the old slide while the other is loaded with the next slide and
 * fades in, and flag records which one is in front. Each image is decoded from a cached file under
 * the app's external files directory when one exists; otherwise an AsyncTask downloads it, shows
 * it and saves it.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.caldelio.ibuildmart.models.BitmapInfo;
import com.caldelio.ibuildmart.models.Carousel;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Home Screen Fragment 
 *
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

	private ImageView imgSearchByLocation, imgSearchByBuilder, imgTopRatedProjects, carouselImages, carouselImages2, carouselYTImage;
	/**
	 * Index of the carousel entry now shown. The carousel click listener and
	 * startCarouselAnimation both read it, and it wraps to 0 after the last entry.
	 */
	private int i = 0;
	/**
	 * flag is true while carouselImages is the front view and false while carouselImages2 is; the
	 * fade listeners read it when they fire to pick which view to show or hide. videoIconEnabled
	 * tells whether the current slide has a video.
	 */
	private boolean flag = true, videoIconEnabled = false;
	/**
	 * videoId is the current slide's video, passed to VideoActivity; imageName is the cache path
	 * of the slide being loaded.
	 */
	private String videoId, imageName;
	private Animation fadeInAnimation, fadeOutAnimation, videoIconFadeInAnimation, videoIconFadeOutAnimation;
	private ArrayList<Carousel> carosList;
	private Handler handler;
	/**
	 * Each run advances one slide, and startCarouselAnimation posts this same Runnable again,
	 * which gives a repeating 15 second cycle.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			startCarouselAnimation();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		// A Handler created without arguments is bound to the main thread here, so posted runs can
		// touch views.
		handler = new Handler();

		ImageView imageView = (ImageView) rootView.findViewById(R.id.img_logo);
		// The logo comes from a fixed path under external storage named after the app_id string
		// resource, not from drawable resources.
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/appInfo");
		String fileNameWithExtension = getResources().getString(R.string.app_id) + "_app_logo.png";
		File file = new File(root, fileNameWithExtension);
		imageView.setImageURI(Uri.fromFile(file));

		imgSearchByLocation = (ImageView) rootView.findViewById(R.id.img_search_by_location);
		imgSearchByLocation.setOnClickListener(this);

		imgSearchByBuilder = (ImageView) rootView.findViewById(R.id.img_search_by_builder);
		imgSearchByBuilder.setOnClickListener(this);

		imgTopRatedProjects = (ImageView) rootView.findViewById(R.id.img_top_rated_projects);
		imgTopRatedProjects.setOnClickListener(this);

		carouselImages = (ImageView) rootView.findViewById(R.id.carousel_images);
		carouselImages2 = (ImageView) rootView.findViewById(R.id.carousel_images2);
		carouselYTImage = (ImageView) rootView.findViewById(R.id.carousel_yt_icon);
		carouselYTImage.setOnClickListener(this);

		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_out);
		videoIconFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_in_you);
		videoIconFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_out_you);

		// One listener is shared by both carousel views, so it reads flag when the fade starts to
		// decide which view to reveal; startCarouselAnimation flips flag before it starts the
		// fade.
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (!flag) {
					carouselImages2.setVisibility(View.VISIBLE);
				} else {
					carouselImages.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The video icon fades in only after the slide has fully appeared.
				if (videoIconEnabled) {
					carouselYTImage.startAnimation(videoIconFadeInAnimation);
				}
			}
		});

		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A GONE view is neither drawn nor clickable, so only the front view receives
				// carousel taps.
				if (!flag) {
					carouselImages.setVisibility(View.GONE);
				} else {
					carouselImages2.setVisibility(View.GONE);
				}
			}
		});

		videoIconFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				carouselYTImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		videoIconFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Ending at GONE lets startCarouselAnimation detect a hidden icon and reset it to
				// INVISIBLE before the next fade-in.
				carouselYTImage.setVisibility(View.GONE);
			}
		});

		// The carousel starts only when app info is already loaded; otherwise nothing in this
		// method starts it.
		if (iBuildMartSingleton.INSTANCE.getAppInfo() != null) {
			setupCarouselAnimation();
		}
		return rootView;
	}

	/**
	 * To start the downloading process
	 */
	public void downloadImages() {
		// Assumes getAppInfo() is non-null, and hands this fragment and the carousel list to
		// ImageDownloadTask.
		new ImageDownloadTask(this, iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList()).execute();
	}

	/**
	 * Invoking the Image Slideshow
	 */
	public void setupCarouselAnimation() {
		// Expects a non-empty carousel list, because the first slide is read with get(i) right
		// away, with i at 0 on a new fragment.
		carosList = iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList();
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener reads i when it is tapped, so it opens the project of whichever
				// slide is current at that moment.
				Intent intent = new Intent(getActivity(), ProjectActivity.class);
				intent.putExtra("title", iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getProjName());
				intent.putExtra("ProjectId", iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getProjectId());
				startActivity(intent);
			}
		};
		carouselImages.setOnClickListener(onClickListener);
		carouselImages2.setOnClickListener(onClickListener);
		// Uses the cached file when it exists; otherwise the download task fills carouselImages
		// when it finishes.
		imageName = createCarouselImagePath(carosList.get(i).getImageUrl(),MainActivity.INSTANCE);
		File file = new File(imageName);
		if (file.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(imageName);
			carouselImages.setImageBitmap(myBitmap);
		} else {
			new DownloadAndSaveCarousImageTask(carouselImages).execute(carosList.get(i).getImageUrl());
		}

		// A video id equal to the text "null" marks a slide without a video.
		if (!iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId().equals("null")) {
			videoId = iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId();
			// On the first slide the icon is shown at once, with no fade.
			carouselYTImage.setVisibility(View.VISIBLE);
			videoIconEnabled = true;
		} else {
			videoIconEnabled = false;
		}
		// The first advance comes 15000 ms after setup.
		handler.postDelayed(runnable, 15000);
	}

	/**
	 * Creating animation
	 */
	public void startCarouselAnimation() {
		// Advance with wrap-around: with 3 entries i goes to 1, then 2, then 3. Because 3 equals
		// the size, the first check skips get(3), and the second check resets i to 0 and takes the
		// path of entry 0.
		i++;
		if (i != iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().size()) {
			imageName = createCarouselImagePath(carosList.get(i).getImageUrl(),MainActivity.INSTANCE);
		}
		if (i == iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().size()) {
			i = 0;
			imageName = createCarouselImagePath(carosList.get(i).getImageUrl(),MainActivity.INSTANCE);
		}
		// When flag is true, carouselImages is in front: it fades out while carouselImages2
		// receives the next image and fades in. The incoming view is set INVISIBLE before the
		// fade, so the fade-in listener's switch to VISIBLE reveals it as the fade starts.
		if (flag) {
			flag = false;
			carouselImages.startAnimation(fadeOutAnimation);
			File file = new File(imageName);
			if (file.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imageName);
				carouselImages2.setImageBitmap(myBitmap);
			} else {
				// Clearing the old drawable keeps the previous picture from showing on the
				// incoming view while the download runs.
				carouselImages2.setImageDrawable(null);
				new DownloadAndSaveCarousImageTask(carouselImages2).execute(carosList.get(i).getImageUrl());
			}
			carouselImages2.setVisibility(View.INVISIBLE);
			carouselImages2.startAnimation(fadeInAnimation);
		} else {
			// Mirror case: carouselImages comes back to the front over carouselImages2.
			flag = true;
			File file = new File(imageName);
			if (file.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imageName);
				carouselImages.setImageBitmap(myBitmap);
			} else {
				carouselImages.setImageDrawable(null);
				new DownloadAndSaveCarousImageTask(carouselImages).execute(carosList.get(i).getImageUrl());
			}
			carouselImages.setVisibility(View.INVISIBLE);
			carouselImages.startAnimation(fadeInAnimation);
			carouselImages2.startAnimation(fadeOutAnimation);
		}

		// Animation for Video button image
		if (!iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId().equals("null")) {
			// If the icon ended GONE after a fade-out, it is made INVISIBLE so the fade-in
			// listener can show it again; that fade-in starts when the slide's own fade-in ends.
			videoId = iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId();
			if (carouselYTImage.getVisibility() == View.GONE) {
				carouselYTImage.setVisibility(View.INVISIBLE);
			}
			videoIconEnabled = true;
		} else {
			videoIconEnabled = false;
			// Only a visible icon is faded out, and its listener then sets it to GONE.
			if (carouselYTImage.getVisibility() == View.VISIBLE) {
				carouselYTImage.startAnimation(videoIconFadeOutAnimation);
			}
		}

		// for recursive calling the Runnable method
		handler.postDelayed(runnable, 15000);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending advance so the Runnable stops reposting itself once the fragment is
		// destroyed.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_search_by_location:
			Intent intent = new Intent(getActivity(), SearchByLocationActivity.class);
			startActivity(intent);
			break;
		case R.id.img_search_by_builder:
			Intent searchByBuilderIntent = new Intent(getActivity(), SearchByBuilderActivity.class);
			startActivity(searchByBuilderIntent);
			break;
		case R.id.img_top_rated_projects:
			Intent topRatedProjectsIntent = new Intent(getActivity(), BuilderActivity.class);
			// The title and a cleared owner id are placed in the shared singleton rather than in
			// intent extras.
			iBuildMartSingleton.INSTANCE.setBuilderActivityTitle(getString(R.string.title_top_rated_projects));
			iBuildMartSingleton.INSTANCE.setProjectOwnerId(null);
			startActivity(topRatedProjectsIntent);
			break;
		case R.id.carousel_yt_icon:
			// A tap on the icon does nothing when the current slide has no video, including while
			// the icon is fading out.
			if (videoIconEnabled) {
				Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
				videoIntent.putExtra("videoId", videoId);
				startActivity(videoIntent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Creating Image Name to store it in the Carousel Image folder
	 * @param imageUrl
	 * @param context
	 * @return String
	 */
	@SuppressWarnings("unused")
	private String createCarouselImageName(String imageUrl, Context context) {
		// Uses the same parsing as createCarouselImagePath but returns only the file name, for
		// example b_photo_v3.jpg, which the download task passes to StorageOperations along with
		// the bitmap.
		File carouselDirectory = context.getExternalFilesDir(null);
		File fileObj = new File(carouselDirectory.getAbsolutePath() + "/" + "CarouselImages");
		String[] urlToken = imageUrl.split("/");
		String appAndClientId = urlToken[urlToken.length -1];
		int index = appAndClientId.lastIndexOf("?");
		String _version = appAndClientId.substring(index+1,appAndClientId.length());
		_version = "_" + "v"+ _version;
		String[] dotSeparated =  appAndClientId.substring(0, index).split("\\.");
		String imageName = urlToken[urlToken.length -2] + "_" +  dotSeparated[0] +_version + "." + dotSeparated[1];
		File imageFileObj = new File(fileObj.getAbsolutePath() + "/" + imageName);
		return imageName;
	}
	
	/**
	 * Maps a carousel URL to a cache path. For .../b/photo.jpg?3 the last segment splits at its
	 * last '?' into version 3 and photo.jpg, which gives <external files
	 * dir>/CarouselImages/b_photo_v3.jpg. The last segment needs a '?' with a dot before it, or
	 * substring or the array index throws.
	 */
	private String createCarouselImagePath(String imageUrl, Context context) {
		File carouselDirectory = context.getExternalFilesDir(null);
		File fileObj = new File(carouselDirectory.getAbsolutePath() + "/" + "CarouselImages");
		String[] urlToken = imageUrl.split("/");
		String appAndClientId = urlToken[urlToken.length -1];
		int index = appAndClientId.lastIndexOf("?");
		String _version = appAndClientId.substring(index+1,appAndClientId.length());
		_version = "_" + "v"+ _version;
		String[] dotSeparated =  appAndClientId.substring(0, index).split("\\.");
		String imageName = urlToken[urlToken.length -2] + "_" +  dotSeparated[0] +_version + "." + dotSeparated[1];
		File imageFileObj = new File(fileObj.getAbsolutePath() + "/" + imageName);
		return imageFileObj.getAbsolutePath();
	}

	/**
	 * It Downloads the Carousel image and save in Carousel folder
	 *
	 */
	private class DownloadAndSaveCarousImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The view that receives the finished bitmap, fixed when the task is created.
		 */
		private ImageView img;
		String imgURL;
		/**
		 * Carries the derived file name from doInBackground to onPostExecute.
		 */
		String imageName;

		public DownloadAndSaveCarousImageTask(ImageView img) {
			this.img = img;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			try {
				imgURL = params[0];
				// Any exception here, such as a URL that does not fit the name format, is caught
				// below, and the task then returns null.
				imageName = createCarouselImageName(imgURL,MainActivity.INSTANCE);
				// The URL points at the image itself, so it is decoded
				// into a bitmap and handed to onPostExecute
				String url = params[0];
				LogEvent.log("Download Caro Image URL", url);
				bmp = getBitmapFromURL(url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bmp;
		}

		/**
		 * Returns null when the connection fails or the stream does not decode, and the connection
		 * is disconnected in finally either way.
		 */
		private Bitmap getBitmapFromURL(String link) {
			Bitmap bitmap = null;
			HttpURLConnection connection = null;
			try {
				// Download URL.
				URL url = new URL(link);

				// Prepare for connection.
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();

				// Get a Stream
				InputStream input = connection.getInputStream();

				// Convert into Bitmap.
				bitmap = BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				e.printStackTrace();
				LogEvent.log("getBmpFromUrl error: ", e.getMessage().toString());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			try {
				super.onPostExecute(bmp);
				// If the download fails, bmp is null: the view stays empty, nothing is saved,
				// and the next pass over this slide tries to download it again.
				if (bmp != null) {
					img.setImageBitmap(bmp);
					// Saves the image under the name from createCarouselImageName; the cache
					// checks in this fragment look for that name under CarouselImages.
					StorageOperations.saveImageIntoCarouselImages(MainActivity.INSTANCE, new BitmapInfo(imageName, bmp));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
