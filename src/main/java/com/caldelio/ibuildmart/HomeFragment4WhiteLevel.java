/*
 * Shows the home screen: the app logo read from external storage, three tiles that open other
 * activities, and a project carousel that changes every 15 seconds. The carousel cross-fades two
 * stacked ImageViews. flag tells which one is in front, and the shared fade listeners read it to
 * pick the view to show or hide. Each startCarouselAnimation call posts the same Runnable again,
 * and onDestroy removes it. Pictures come from a local file whose path is derived from the image
 * URL, or from an inner download task when that file is missing. A play icon fades in only for
 * items with a video.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HomeFragment4WhiteLevel extends Fragment implements View.OnClickListener {

    private Animation fadeInAnimation;
    private Animation videoIconFadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation videoIconFadeOutAnimation;
    private ImageView carouselImages2;
    private ImageView carouselImages;
    private ImageView carouselYTImage;
    /**
     * Index into carosList of the item now shown. The tap listeners and the play icon read it when
     * they run, and startCarouselAnimation wraps it back to 0 after the last item.
     */
    private int i = 0;
    /**
     * True while carouselImages is the front view. startCarouselAnimation flips it before starting
     * the animations, so the fade listeners see the new value.
     */
    private boolean flag = true;
    /**
     * Video id of the current item, passed to VideoActivity when the play icon is tapped.
     */
    private String videoId;
    private Handler handler;
    private ImageView imgOurProjects;
    private ImageView imgMediaCenter;
    private ImageView imgCustomerCenter;
    /**
     * Set for each item. It decides whether the image fade-in ends by starting the play icon, and
     * whether a tap on the icon opens the video.
     */
    private boolean videoIconEnabled = false;
    /**
     * Taken from the singleton's app info in setupCarouselAnimation. The index wrap test reads the
     * size from the singleton's list, not from this field.
     */
    private ArrayList<Carousel> carosList;
    private String imageName;
    /**
     * Posted with a 15000 ms delay. Each run advances the carousel, and that call posts this same
     * runnable again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startCarouselAnimation();
        }
    };

    public HomeFragment4WhiteLevel() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_4_white_level, container, false);
        // Created on the main thread, so the posted runnable, and with it every carousel view
        // change, runs on the main thread.
        handler = new Handler();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.img_logo);
        // The logo comes from a fixed folder on external storage, in a file named from the app_id
        // string resource plus "_app_logo.png".
        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldelio.rudra/files/appInfo");
        String fileNameWithExtension = getResources().getString(R.string.app_id) + "_app_logo.png";
        File file = new File(root, fileNameWithExtension);
        imageView.setImageURI(Uri.fromFile(file));
        imgOurProjects = (ImageView) rootView.findViewById(R.id.img_our_projects);
        imgOurProjects.setOnClickListener(this);

        imgMediaCenter = (ImageView) rootView.findViewById(R.id.img_media_center);
        imgMediaCenter.setOnClickListener(this);

        imgCustomerCenter = (ImageView) rootView.findViewById(R.id.img_customer_center);
        imgCustomerCenter.setOnClickListener(this);

        carouselImages = (ImageView) rootView.findViewById(R.id.carousel_images);
        carouselImages2 = (ImageView) rootView.findViewById(R.id.carousel_images2);
        carouselYTImage = (ImageView) rootView.findViewById(R.id.carousel_yt_icon);
        carouselYTImage.setOnClickListener(this);
        // The four animations are loaded once and reused on every slide. The image fades are
        // shared by both carousel views, so their listeners pick the target view from flag.
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_out);
        videoIconFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_in_you);
        videoIconFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_fade_out_you);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Runs after flag was flipped. flag false means carouselImages2 is the incoming
                // view, so it becomes visible as its fade starts.
                if (!flag) {
                    carouselImages2.setVisibility(View.VISIBLE);
                } else {
                    carouselImages.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {


                // The play icon starts fading in only after the image fade-in has finished, and
                // only for items that have a video.
                if(videoIconEnabled) {
                    carouselYTImage.startAnimation(videoIconFadeInAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // flag false means carouselImages was the outgoing view. It is set GONE once
                // faded, so only the new image remains shown.
                if (!flag) {
                    carouselImages.setVisibility(View.GONE);
                } else {
                    carouselImages2.setVisibility(View.GONE);

                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        videoIconFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The icon becomes visible as its fade starts, so the fade can be seen.
                // startCarouselAnimation leaves it INVISIBLE before this.
                carouselYTImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        videoIconFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon is set GONE only after the fade-out has played.
                carouselYTImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The carousel starts here only when app info is already loaded. Otherwise nothing is
        // scheduled by this method.
        if (iBuildMartSingleton.INSTANCE.getAppInfo() != null)
            setupCarouselAnimation();
        return rootView;
    }


    /**
     * Fetches every carousel image in the background. When that finishes, ImageDownloadTask calls
     * setupCarouselAnimation on this fragment. getAppInfo() is dereferenced directly, so app info
     * must already be loaded.
     */
    public void downloadImages() {
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(HomeFragment4WhiteLevel.this, iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList());
        imageDownloadTask.execute();
    }

    /*
    This function is used show the image with Animation
     */
    public void setupCarouselAnimation() {
        // Shows item i, wires the taps, and schedules the first slide change 15 seconds later.
        carosList = iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList();

        // Both views open the project for the index i at tap time, not the item the view was
        // filled with. A tap during a cross-fade therefore uses the newest item.
        carouselImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProjectActivity.class);
                intent.putExtra("title", iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getProjName());
                intent.putExtra("ProjectId", iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getProjectId());
                startActivity(intent);
            }
        });

        carouselImages2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProjectActivity.class);
                intent.putExtra("title", iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getProjName());
                intent.putExtra("ProjectId", iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getProjectId());
                startActivity(intent);
            }
        });



        // Uses the stored file if it exists. Otherwise the image is downloaded and, on success,
        // set on the view and saved under the name createCarouselImageName derives.
        imageName = createCarouselImagePath(carosList.get(i).getImageUrl(), MainActivity.INSTANCE);
        if (new File(imageName).exists())
            carouselImages.setImageBitmap(BitmapFactory.decodeFile(imageName));
        else
            new DownloadAndSaveCarousImageTask(carouselImages).execute(carosList.get(i).getImageUrl());

        // The video id is compared with the literal text "null", which marks an item without a
        // video. Here the icon is shown at once, without a fade.
        if (!iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId().equals("null")) {
            videoId = iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId();
            carouselYTImage.setVisibility(View.VISIBLE);
            videoIconEnabled = true;
        } else {
            videoIconEnabled = false;
        }
        handler.postDelayed(runnable, 15000);
    }

    public void startCarouselAnimation() {
        // Advances i. With three items it goes 0, 1, 2; reaching 3 resets it to 0 and loads item
        // 0's path.
        i++;
        if (i != iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().size())
            imageName = createCarouselImagePath(carosList.get(i).getImageUrl(), MainActivity.INSTANCE);


        if (i == iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().size()) {
            i = 0;
            imageName = createCarouselImagePath(carosList.get(i).getImageUrl(), MainActivity.INSTANCE);
        }

        // Cross-fade. flag true means carouselImages is in front, so it fades out while the next
        // picture is loaded into carouselImages2, which is set INVISIBLE and then faded in. The
        // else branch does the reverse.
        if (flag) {
            flag = false;
            carouselImages.startAnimation(fadeOutAnimation);
            if (new File(imageName).exists())
                carouselImages2.setImageBitmap(BitmapFactory.decodeFile(imageName));
            else {
                // Clearing the drawable keeps this view's previous picture from fading in while
                // the download runs.
                carouselImages2.setImageDrawable(null);
                new DownloadAndSaveCarousImageTask(carouselImages2).execute(carosList.get(i).getImageUrl());
            }
            carouselImages2.setVisibility(View.INVISIBLE);
            carouselImages2.startAnimation(fadeInAnimation);
        } else {
            flag = true;

            if (new File(imageName).exists())
                carouselImages.setImageBitmap(BitmapFactory.decodeFile(imageName));
            else {
                carouselImages.setImageDrawable(null);
                new DownloadAndSaveCarousImageTask(carouselImages).execute(carosList.get(i).getImageUrl());
            }
            // INVISIBLE before the fade so the view takes no visible state until the fade-in
            // listener shows it.
            carouselImages.setVisibility(View.INVISIBLE);
            carouselImages.startAnimation(fadeInAnimation);
            carouselImages2.startAnimation(fadeOutAnimation);
        }
        // Moves a GONE icon to INVISIBLE so videoIconFadeInAnimation can show it; the icon hides with a
        // fade only if it was visible.
        if (!iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId().equals("null")) {
            videoId = iBuildMartSingleton.INSTANCE.getAppInfo().getCarouselList().get(i).getYoutubeVideoId();
            if (carouselYTImage.getVisibility() == View.GONE)
                carouselYTImage.setVisibility(View.INVISIBLE);

            videoIconEnabled = true;
        } else {
            videoIconEnabled = false;
            if (carouselYTImage.getVisibility() == View.VISIBLE)
                carouselYTImage.startAnimation(videoIconFadeOutAnimation);
        }
        // Schedules the next slide. The chain stops only when onDestroy removes the runnable.
        handler.postDelayed(runnable, 15000);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 15-second chain. Without this, a pending runnable would still run after the
        // fragment is destroyed.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.carousel_yt_icon:
                // A tap on the icon does nothing when the current item has no video, even while
                // the icon is still fading out.
                if (videoIconEnabled) {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("videoId", videoId);
                    startActivity(intent);
                }
                break;
            case R.id.img_our_projects:
                Intent ourProjectsIntent = new Intent(getActivity(), BuilderActivity.class);
                // The BuilderActivity title is handed over through the singleton instead of the
                // intent, so it is set before startActivity.
                iBuildMartSingleton.INSTANCE.setBuilderActivityTitle(getResources().getString(R.string.title_our_projects));
                startActivity(ourProjectsIntent);
                break;
            case R.id.img_media_center:
                Intent mediaCenterIntent = new Intent(getActivity(), MediaCenterActivity.class);
                iBuildMartSingleton.INSTANCE.setProjectOwnerId(null);
                startActivity(mediaCenterIntent);
                break;
            case R.id.img_customer_center:
                Intent customerCareIntent = new Intent(getActivity(), CustomerCareActivity.class);
                iBuildMartSingleton.INSTANCE.setProjectOwnerId(null);
                startActivity(customerCareIntent);
                break;
        }
    }

    /**
     * This function is used to set the carousel images name
     */
    private String createCarouselImageName(String url, Context context) {
        File cacheDir = context.getExternalFilesDir(null);
        File caroselDir = new File(cacheDir.getAbsolutePath() + "/" + "CarouselImages");
        String version;
        String imageName;
        // The below function splits the string on '/' character
        String[] arr = url.split("/");
        // Builds the local file name from four parts: the second-to-last path segment, the file's
        // base name, "_v" plus the text after the last '?', and the extension. For example,
        // .../proj12/tower.jpg?3 gives proj12_tower_v3.jpg.
        String imageNameWithVersion = arr[arr.length - 1];
        // A URL with no '?' makes index -1, and substring(0, -1) below then throws. A base name
        // with extra dots keeps only its first two dot-separated parts.
        int index = imageNameWithVersion.lastIndexOf("?");
        version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());

        String[] str = imageNameWithVersion.substring(0, index).split("\\.");
        imageName = arr[arr.length - 2] + "_" + str[0] + version + "." + str[1];
        File cacheImgFile = new File(caroselDir.getAbsolutePath() + "/" + imageName);
        return imageName;
    }

    /**
     * This function is used to set the carousel images path where the image is
     * stored locally in the device memory.
     */
    private String createCarouselImagePath(String url, Context context) {
        // getExternalFilesDir returns null when external storage is unavailable. Otherwise the
        // name is derived as in createCarouselImageName, and the absolute path in the
        // CarouselImages folder is returned.
        File cacheDir = context.getExternalFilesDir(null);
        File caroselDir = new File(cacheDir.getAbsolutePath() + "/" + "CarouselImages");
        String version;
        String imageName;
        // The below function splits the string on '/' character
        String[] arr = url.split("/");
        String imageNameWithVersion = arr[arr.length - 1];
        int index = imageNameWithVersion.lastIndexOf("?");
        version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());

        String[] str = imageNameWithVersion.substring(0, index).split("\\.");
        imageName = arr[arr.length - 2] + "_" + str[0] + version + "." + str[1];
        File cacheImgFile = new File(caroselDir.getAbsolutePath() + "/" + imageName);
        return cacheImgFile.getAbsolutePath();
    }

    /**
     * Static helper that hands the URL to Universal Image Loader's shared instance to show in the
     * view. Every listener callback is empty.
     */
    public static void loadImageUsingUniversalImageLoader(String url,
                                                          ImageView imageView) {
        ImageLoader ilLoader = ImageLoader.getInstance();

        ilLoader.displayImage(url, imageView, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Downloads one carousel image off the main thread, shows it in the given view, and saves it
     * through StorageOperations under the name from createCarouselImageName.
     */
    private class DownloadAndSaveCarousImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView img;
        String imgURL;
        String imageName;

        public DownloadAndSaveCarousImageTask(ImageView iv) {
            this.img = iv;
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
                // The name is worked out before downloading and kept in a field because
                // onPostExecute needs it to save. A URL that breaks the name rule throws here, is
                // caught below, and leaves bmp null.
                imageName = createCarouselImageName(imgURL, MainActivity.INSTANCE);
                String url = params[0];
                LogEvent.log("Download Caro Image URL", url);
                bmp = getBitmapFromURL(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bmp;
        }


        /**
         * Returns null when connecting or reading throws an IOException, or when BitmapFactory
         * cannot decode the stream. The connection is disconnected in finally whenever it was
         * opened.
         */
        private Bitmap getBitmapFromURL(String link) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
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
                // A failed download saves nothing and leaves the view as it was, cleared
                // beforehand by the caller.
                if (bmp != null) {

                    img.setImageBitmap(bmp);
                    StorageOperations.saveImageIntoCarouselImages(MainActivity.INSTANCE, new BitmapInfo(imageName, bmp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
