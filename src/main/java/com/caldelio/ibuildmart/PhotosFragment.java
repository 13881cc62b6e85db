package com.caldelio.ibuildmart;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.lang.ref.WeakReference;

/**
 * The Class PhotosFragment will show the Photos of index sent in arguments.
 */
public class PhotosFragment extends Fragment {

    /**
     * Shared by every instance of this fragment; created once in onAttach and never replaced, so
     * all pages of a pager read and write the same cache.
     */
    private static LruCache<String, Bitmap> bitmapMemoryCache;
    private ImageView imgChangeAngle;
    private ProjectActivity.Photos photosType;
    private boolean shortNoteVisible = false;
    private boolean cardinalDirectionVisible = false;
    private boolean angleChanged = false;
    /**
     * The loaded image turned by 90 degrees; built by the image response when the image is wider
     * than tall.
     */
    private Bitmap landscapeBitmap = null;
    /**
     * Holds the bitmap from the last image response; the listener overwrites it on every response.
     */
    private Bitmap portraitbitmap = null;
    /**
     * Set only by the image response, which normally arrives after onCreateView has read it, so
     * the button is made visible from the listener as well.
     */
    private boolean allowChangeAngle = false;
    private int screenIndex;

    /**
     * Factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment PhotosFragment.
     */
    static PhotosFragment newInstance(int index, ProjectActivity.Photos type) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putInt("ScreenIndex", index);
        args.putString("PhotosType", type.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Recycled bitmaps must not be drawn again; nulling the fields stops a second call from
     * recycling twice.
     */
    public void finalizeBitmaps() {
        LogEvent.log("PhotosFragment", "finalizeBitmaps() called");

        if (landscapeBitmap != null) {
            LogEvent.log("PhotosFragment", "Recycling landscapeBitmap");
            landscapeBitmap.recycle();
            landscapeBitmap = null;
        }
        if (portraitbitmap != null) {
            LogEvent.log("PhotosFragment", "Recycling portraitbitmap");
            portraitbitmap.recycle();
            portraitbitmap = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set through newInstance; getArguments() returning null would
        // throw here.
        screenIndex = getArguments().getInt("ScreenIndex");
        String photosTypeName = getArguments().getString("PhotosType");
        // valueOf throws if the stored name is not a constant of Photos, so the name written by
        // newInstance must stay in step with the enum.
        photosType = ProjectActivity.Photos.valueOf(photosTypeName);
    }

    public static LruCache<String, Bitmap> getBitmapMemoryCache() {
        return bitmapMemoryCache;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the first attach creates the cache; later fragments reuse it.
        if (bitmapMemoryCache == null) {
            // Maximum memory available to the VM, in kilobytes.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/4th of the available memory for this memory cache.
            final int cacheSize = memClass / 4;
            bitmapMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number
                    // of items.
                    return bitmap.getByteCount() / 1024;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                        Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    // Only evicted entries are recycled; entries replaced by put or removed
                    // explicitly are left for their holders.
                    if (evicted) {
                        // A bitmap still shown in an ImageView after eviction becomes unusable
                        // once recycled.
                        oldValue.recycle();
                    }
                }
            };
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * onCreateView to inflate the UI. Is called after onCreate().
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photos, container, false);

        // Get the widgets reference to XML layout
        final ImageViewTouch imgPhoto = (ImageViewTouch) view.findViewById(R.id.image);
        ImageLoader imageLoader = iBuildMartSingleton.INSTANCE.getImageLoader();
        final TextView txtImageDesciption = (TextView) view.findViewById(R.id.txt_image_description);
        imgChangeAngle = (ImageView) view.findViewById(R.id.img_change_angle);
        final ImageView imgCardinalDirectionButton = (ImageView) view.findViewById(R.id.img_cardinal_direction_icon);
        final ImageView imgCardinalDirection = (ImageView) view.findViewById(R.id.img_cardinal_direction);
        final ImageView imgShortNote = (ImageView) view.findViewById(R.id.img_short_note_icon);
        final RelativeLayout rlShortNote = (RelativeLayout) view.findViewById(R.id.rl_short_note);
        TextView txtShortNote = (TextView) view.findViewById(R.id.txt_short_note);
        // An empty listener makes the note text clickable, so taps on it are absorbed instead of
        // closing the note.
        txtShortNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consumes the click so it does not reach the note container.
            }
        });

        // Toggles between the landscape and portrait bitmaps; the icon shows the direction of the
        // next switch.
        imgChangeAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!angleChanged) {
                    angleChanged = true;
                    imgChangeAngle.setImageResource(R.drawable.landscape_to_portrait);
                    imgPhoto.setImageBitmap(landscapeBitmap);
                } else {
                    angleChanged = false;
                    imgChangeAngle.setImageResource(R.drawable.portrait_to_landscape);
                    imgPhoto.setImageBitmap(portraitbitmap);
                }
            }
        });

        imgCardinalDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cardinalDirectionVisible) {
                    cardinalDirectionVisible = true;
                    imgCardinalDirection.setVisibility(View.VISIBLE);
                    imgCardinalDirectionButton.setImageResource(R.drawable.cardinal_directions_on);
                } else {
                    cardinalDirectionVisible = false;
                    imgCardinalDirection.setVisibility(View.GONE);
                    imgCardinalDirectionButton.setImageResource(R.drawable.cardinal_directions_off);
                }
            }
        });

        imgShortNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!shortNoteVisible) {
                    shortNoteVisible = true;
                    imgShortNote.setImageResource(R.drawable.short_note_icon_selected);
                    rlShortNote.setVisibility(View.VISIBLE);
                } else {
                    shortNoteVisible = false;
                    imgShortNote.setImageResource(R.drawable.short_note_icon_normal);
                    rlShortNote.setVisibility(View.GONE);
                }
            }
        });

        rlShortNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shortNoteVisible = false;
                imgShortNote.setImageResource(R.drawable.short_note_icon_normal);
                rlShortNote.setVisibility(View.GONE);
            }
        });
        // Every optional control starts hidden; each photo type below reveals only the ones it
        // uses.
        txtImageDesciption.setVisibility(View.GONE);
        imgChangeAngle.setVisibility(View.GONE);
        imgCardinalDirectionButton.setVisibility(View.GONE);
        imgCardinalDirection.setVisibility(View.GONE);
        imgShortNote.setVisibility(View.GONE);
        if (photosType == ProjectActivity.Photos.LAYOUT_PLAN) {
            String rotationDegreesString = iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getLayoutPlanNorthDirection();
            // The value is compared with the literal text "null"; any other text must parse as a
            // float or parseFloat throws.
            if (!rotationDegreesString.equals("null")) {
                imgCardinalDirectionButton.setVisibility(View.VISIBLE);
                // The rotation is applied even while the compass image is hidden, so it is correct
                // when first shown.
                imgCardinalDirection.setRotation(Float.parseFloat(rotationDegreesString));
            }
            if (allowChangeAngle) {
                imgChangeAngle.setVisibility(View.VISIBLE);
            }

            // screenIndex must be within the list bounds, otherwise get throws.
            imageLoader.get(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectLayoutPlanList().get(screenIndex), new MyImageListener(imgPhoto), iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);

        } else if (photosType == ProjectActivity.Photos.FLOOR_PLAN) {
            if (allowChangeAngle) {
                imgChangeAngle.setVisibility(View.VISIBLE);
            }
            imgShortNote.setVisibility(View.VISIBLE);
            // The note text list is indexed in parallel with the floor plan image list, so both
            // must have the same length.
            txtShortNote.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectFloorPlansStringList().get(screenIndex));
            imageLoader.get(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectFloorPlansList().get(screenIndex), new MyImageListener(imgPhoto), iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);

        } else if (photosType == ProjectActivity.Photos.PHOTOS) {
            if (allowChangeAngle) {
                imgChangeAngle.setVisibility(View.VISIBLE);
            }
            txtImageDesciption.setVisibility(View.VISIBLE);
            // Description and image lists share the index and must stay aligned.
            txtImageDesciption.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectShowcaseStringList().get(screenIndex));
            imageLoader.get(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getProjectShowcaseList().get(screenIndex), new MyImageListener(imgPhoto), iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);

        } else if (photosType == ProjectActivity.Photos.DEVELOPMENT) {
            if (allowChangeAngle) {
                imgChangeAngle.setVisibility(View.VISIBLE);
            }
            txtImageDesciption.setVisibility(View.VISIBLE);
            txtImageDesciption.setText(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getDevelopmentProgressStringList().get(screenIndex));
            imageLoader.get(iBuildMartSingleton.INSTANCE.getProjectDetailInfo().getDevelopmentProgressList().get(screenIndex), new MyImageListener(imgPhoto), iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);

        } else {
            // Any other type is treated as a tips and help page.
            imageLoader.get(iBuildMartSingleton.INSTANCE.getTipsAndHelpImageUrls().get(screenIndex), new MyImageListener(imgPhoto), iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT);

        }
        return view;
    }

    /**
     * Tries to load and display bitmap asynchronously in background. Loads the bitmap through
     * the memory cache, showing a placeholder while the background task runs.
     *
     * @param imageName The image Name
     * @param imageView The ImageView reference
     */
    public void loadBitmap(String imageName, final ImageViewTouch imageView) {
        final Bitmap bitmap;
        // When the view already has a task for the same name, nothing is started.
        if (cancelPotentialWork(imageName, imageView)) {
            bitmap = getBitmapFromMemCache(imageName);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                final BitmapWorkerTask2 task = new BitmapWorkerTask2(imageView);
                task.imageName = imageName;
                Bitmap placeholder = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.placeholder_image_photos);
                // The placeholder carries a weak link to the task so the view can later be asked
                // which task it is waiting for.
                final AsyncDrawable2 asyncDrawable = new AsyncDrawable2(this.getResources(), placeholder, task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute(imageName);
            }
        }
    }

    /**
     * Gets the Bitmap Worker Task associated with a specific ImageView.
     *
     * @return bitmapWorkerTask The Bitmap Worker Task associated with the specific
     *         ImageView
     */
    private static BitmapWorkerTask2 getBitmapWorkerTask2(ImageView imageView) {
        // Returns null for a null view, for a view not showing an AsyncDrawable2, or when the task
        // has been collected.
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable2) {
                final AsyncDrawable2 asyncDrawable = (AsyncDrawable2) drawable;
                return asyncDrawable.getBitmapWorkerTask2();
            }
        }
        return null;
    }

    /**
     * Check if another AsyncTask is already associated with the ImageView. If so,
     * cancel the previous task and process this new one.
     *
     * @param imageName The image name string
     * @param imageView The ImageView object
     * @return true, if successful
     */
    public static boolean cancelPotentialWork(String imageName, ImageView imageView) {
        final BitmapWorkerTask2 bitmapWorkerTask = getBitmapWorkerTask2(imageView);

        if (bitmapWorkerTask != null) {
            String taskImageName = bitmapWorkerTask.imageName;
            // Names are compared ignoring case, so names differing only in case count as the same
            // image.
            if (!taskImageName.equalsIgnoreCase(imageName)) {
                // Interrupts the older task; its onPostExecute then drops its result.
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Only reads the memory cache; the counter and index arguments are unused.
     */
    private Bitmap ScaleImage(String imageName, int removecounter, int currentindex) {
        Bitmap bitmap = getBitmapFromMemCache(imageName);
        if (bitmap == null) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Adds the passed bitmap in 'bitmapMemoryCache' with the passed key, if the specified 'key' is
     * not already present in the cache.
     *
     * @param key The key, to store the passed bitmap in the cache.
     * @param bitmap The bitmap that goes in the cache.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is never replaced, so an earlier bitmap for the key wins.
        if (getBitmapFromMemCache(key) == null) {
            // LruCache.put throws on a null value, so callers must not pass a null bitmap.
            bitmapMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Gets the bitmap from 'bitmapMemoryCache' corresponding to the 'key'.
     *
     * @param key The key, set for storing bitmap in the cache.
     * @return bitmap The bitmap as object that is returned.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return bitmapMemoryCache.get(key);
    }

    /**
     * Sub class that extends BitmapDrawable and has a reference to the BitmapWorkerTask.
     */
    static class AsyncDrawable2 extends BitmapDrawable {

        /**
         * Weak so that the drawable does not keep a finished or abandoned task alive.
         */
        private final WeakReference<BitmapWorkerTask2> bitmapWorkerTaskReference;

        /**
         * Instantiates a new async drawable2.
         *
         * @param res The resources object client is running under
         * @param bitmap The bitmap object
         * @param bitmapWorkerTask The Bitmap Worker Task
         */
        public AsyncDrawable2(Resources res, Bitmap bitmap,
                BitmapWorkerTask2 bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask2>(bitmapWorkerTask);
        }

        /**
         * Gets the bitmap worker task.
         *
         * @return The Bitmap Worker Task
         */
        public BitmapWorkerTask2 getBitmapWorkerTask2() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The Class BitmapWorkerTask2 extends AsyncTask.
     */
    class BitmapWorkerTask2 extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak so that a running task does not keep a destroyed view alive.
         */
        private final WeakReference<ImageViewTouch> imageViewReference;
        /**
         * Assigned by loadBitmap on the UI thread before the task is started.
         */
        private String imageName = null;

        /**
         * Instantiates a new bitmap worker task2.
         *
         * @param imageView The ImageView, to which AsyncDrawable is set.
         */
        public BitmapWorkerTask2(ImageViewTouch imageView) {
            imageViewReference = new WeakReference<ImageViewTouch>(imageView);
        }

        /**
         * The work that Background thread executes.
         *
         * @return bitmap The bitmap object is returned
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            final Bitmap bitmap = ScaleImage(imageName, 0, 0);
            // The bitmap is null when the cache has no entry, and a null value makes put throw.
            if (bitmap != null)
                addBitmapToMemoryCache(imageName, bitmap);
            return bitmap;
        }

        /**
         * Runs in UIThread, after the background task is completed. After the bitmap is loaded in
         * background, it is set to the ImageView.
         *
         * @param bitmap The bitmap object for setting to ImageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never draws, even when loading finished.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageViewTouch imageView = imageViewReference.get();
                final BitmapWorkerTask2 bitmapWorkerTask =
                    getBitmapWorkerTask2(imageView);
                // Sets the bitmap only if the view still shows this task's placeholder; a newer
                // request for the view takes over.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    }

    private class MyImageListener implements ImageLoader.ImageListener {

        ImageViewTouch imageView;

        public MyImageListener(ImageViewTouch imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Load errors are ignored.
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // May be called first with a null bitmap while loading, then again with the result.
            portraitbitmap = response.getBitmap();
            if (portraitbitmap != null) {
                imageView.setImageBitmap(portraitbitmap);
                // Wider than tall counts as landscape; square images do not allow a change of
                // angle.
                allowChangeAngle = portraitbitmap.getHeight() < portraitbitmap.getWidth();
                if (allowChangeAngle) {
                    imgChangeAngle.setVisibility(View.VISIBLE);
                    Matrix m = new Matrix();
                    m.postRotate(90);
                    landscapeBitmap = Bitmap.createBitmap(portraitbitmap, 0, 0, portraitbitmap.getWidth(), portraitbitmap.getHeight(), m, true);
                }
            }
        }

    }
}
