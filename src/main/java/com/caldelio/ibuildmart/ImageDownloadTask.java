/*
 * Background task that stores locally any image in the given carousel list that is not already
 * saved, then starts the carousel on whichever home fragment created it. For each item it derives
 * the same file name the fragment uses, asks StorageOperations whether that image exists, and
 * downloads and saves only the missing ones, one after another. A failed download is skipped
 * without a retry. After the loop, onPostExecute runs on the main thread and calls
 * setupCarouselAnimation.
 */
package com.caldelio.ibuildmart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.caldelio.ibuildmart.models.BitmapInfo;
import com.caldelio.ibuildmart.models.Carousel;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Each constructor sets only one of the two fragment fields. onPostExecute calls back
     * whichever one is non-null.
     */
    private HomeFragment homeFragment;
    private ArrayList<Carousel> carouselArray;
    private HomeFragment4WhiteLevel homeFragment4WhiteLevel;

    private  String TAG = "ImageDownloadTask.java";

    public ImageDownloadTask(HomeFragment4WhiteLevel homeFragment4WhiteLevel, ArrayList<Carousel> carouselArray) {
        this.carouselArray = carouselArray;
        this.homeFragment4WhiteLevel = homeFragment4WhiteLevel;
    }

    public ImageDownloadTask(HomeFragment homeFragment, ArrayList<Carousel> carouselArray) {
        this.carouselArray = carouselArray;
        this.homeFragment = homeFragment;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        for (int i = 0; i < carouselArray.size(); i++) {
            // Download the image bitmap information using the carousel array list.
            String url = carouselArray.get(i).getImageUrl();
            LogEvent.log(TAG, url);
            String version;
            String imageName;

            // The below function splits the string on '/' character
            String[] arr = carouselArray.get(i).getImageUrl().split("/");
            String imageNameWithVersion = arr[arr.length - 1];

            // The below logic is to find the carousel image version
            int index = imageNameWithVersion.lastIndexOf("?");
            version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());

            String[] str = imageNameWithVersion.substring(0, index).split("\\.");
            imageName = arr[arr.length - 2] + "_" + str[0] + version + "." + str[1];


            // Check if the image is already available in the memory.
            if (!StorageOperations.isCarouselImageAvailable(MainActivity.INSTANCE, imageName)) {
                // If the image is not available then download the image.
                Bitmap bmp = getBitmapFromURL(url);
                if (bmp != null) {
                    // If the bitmap is not null then save the image into carousel Images directory.
                    StorageOperations.saveImageIntoCarouselImages(iBuildMartSingleton.INSTANCE, new BitmapInfo(imageName, bmp));
                }
            }
        }
        // onPostExecute ignores the result apart from passing it to super, so null is returned.
        return null;
    }

    /**
     * Works like the fragment's downloader: it returns null on an IOException or undecodable data,
     * and disconnects in finally. String.valueOf keeps a null exception message from throwing.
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
            LogEvent.log("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (homeFragment != null) {
            homeFragment.setupCarouselAnimation();
        }
        if (homeFragment4WhiteLevel != null) {
            homeFragment4WhiteLevel.setupCarouselAnimation();
        }
    }
}
