/*
 * Downloads an image on a background thread, saves it through StorageOperations under
 * dir/subDir/imageName, then refreshes whichever target the task was built with. One constructor
 * sets an ImageView and the other a Marker, leaving the other field null. The image URL is the
 * first argument to execute. The decoded bitmap is not passed to the UI; onPostExecute reads the
 * saved copy back from storage.
 */
package com.caldelio.ibuildmart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailsDownloadTask extends AsyncTask<String, Void, Boolean> {
    private String dir, subDir, imageName;
    private ImageView img;
    private Marker marker;

    public ThumbnailsDownloadTask(String dir, String subDir, String imageName, ImageView img) {
        this.dir = dir;
        this.subDir = subDir;
        this.imageName = imageName;
        this.img = img;
    }

    public ThumbnailsDownloadTask(String dir, String subDir, String imageName, Marker marker) {
        this.dir = dir;
        this.subDir = subDir;
        this.imageName = imageName;
        this.marker = marker;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the image URL. A null bitmap, from an IO error or undecodable data, makes
        // the task return false so no view is touched.
        Bitmap b = getBitmapFromURL(params[0]);
        if (b != null) {
            // With no singleton instance there is nowhere to save, so the bitmap is recycled. The
            // result is still true.
            if (iBuildMartSingleton.INSTANCE != null)
                StorageOperations.saveImageIntoProjectImages(iBuildMartSingleton.INSTANCE, dir, subDir, imageName, b);
            else
                b.recycle();
            return true;
        } else
            return false;
    }

    /**
     * Returns null on an IO failure or when the stream cannot be decoded. The connection is
     * disconnected either way.
     */
    private Bitmap getBitmapFromURL(String link) {
        URL url = null;
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(link);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            // decodeStream returns null when the bytes are not a decodable image, and that null is
            // returned unchanged.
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
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result != null && result) {
            // The marker's info window is refreshed only when it is already open; calling
            // showInfoWindow again redraws it so its content is rebuilt.
            if (marker != null && marker.isInfoWindowShown()) {
                marker.showInfoWindow();
            } else if (img != null) {
                // The saved image is read back with the screen size as the bounds for decoding.
                img.setImageBitmap(StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE, dir, subDir,
                        imageName, iBuildMartSingleton.SCREEN_WIDTH,
                        iBuildMartSingleton.SCREEN_HEIGHT));
            }
        }
    }
}
