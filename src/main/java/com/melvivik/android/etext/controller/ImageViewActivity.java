/*
 * Shows a downloaded image in a zoomable, pannable view, and closes with an alert or toast when
 * the image can't be obtained. onCreate reads the location extra and does one of three things:
 * reuses a retained image, re-attaches to a running download, or starts a new download through the
 * DataStore. When offline, the location is treated as a local file and decoded at once. Stash
 * carries the callback, the task and the decoded image across configuration changes. Decoding
 * downsamples large images relative to screen size, then handleNewImage shows the bitmap and
 * builds the touch controller once the view has a size.
 */
package com.melvivik.android.etext.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bignerdranch.android.view.BitmapScrollView;
import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.util.Log;

import roboguice.activity.RoboActivity;

/**
 * This Activity contains a zoomable image view. When created, it is passed the URL of an image to download.
 */
public class ImageViewActivity extends RoboActivity {

    private static final String TAG = "ImageViewActivity";

    private ProgressBar loadingIndicator;
    private BitmapScrollView imageView;

    /**
     * Holds state that must outlive a rotation; the same instance is returned from
     * onRetainNonConfigurationInstance and recovered in onCreate.
     */
    private Stash stash;

    /**
     * Stays null until resetSVC runs after an image is set, so touches before then are not
     * consumed.
     */
    private ScrollViewController<BitmapScrollView> scrollViewController;

    /**
     * Sets up image view activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_activity);

        imageView = (BitmapScrollView) findViewById(R.id.image_view);
        loadingIndicator = (ProgressBar) findViewById(R.id.image_loading_indicator);

        Intent args = getIntent();
        String link = args.getStringExtra("Asset Location");

        // Non-null only when the activity is recreated after a configuration change, in which case
        // the earlier download and image are reused.
        stash = (Stash) getLastNonConfigurationInstance();
        if (stash == null) {
            stash = new Stash();
        }

        // re-attach activity to image download task if it exists, otherwise start task
        if (stash.imageDownloadCompletion != null) {
            // The retained callback still points at the destroyed instance; re-pointing it lets a
            // download that finishes later deliver its result to this one.
            stash.imageDownloadCompletion.setActivity(this);
        }

        // An image decoded before the restart is shown straight away without a new download.
        if (stash.image != null) {
            handleNewImage(stash.image);
        }
        else if (stash.imageDownloadTask == null) {
            // A download starts only when none is pending; a pending task delivers through the
            // re-attached callback instead.
            stash.imageDownloadCompletion = new ImageDownloadCompletion(this);
            DataStore dataStore = ((PearsonApplication) getApplication()).getDataStore();
            if (!dataStore.isOffline()) {
                stash.imageDownloadTask = dataStore.downloadDocumentAtUrl(link, stash.imageDownloadCompletion);
            }
            else {
                // when offline the link is already the full local resource location
                stash.imageDownloadCompletion.documentDownloaded(Uri.parse(link), link);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only on a real finish; on a configuration change the task keeps running and
        // the next instance re-attaches its callback.
        if (isFinishing()) {
            if (stash.imageDownloadCompletion != null) {
                // Detaching keeps a late completion from reaching this finished activity.
                stash.imageDownloadCompletion.setActivity(null);
            }

            if (stash.imageDownloadTask != null) {
                stash.imageDownloadTask.cancel(true);
            }
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return stash;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (scrollViewController != null && scrollViewController.onTouchEvent(event));
    }

    private Runnable resetSVC = new Runnable() {
        @Override
        public void run() {
            // Built from the view's current size, which is why it runs as a task posted after the
            // bitmap is set rather than inline.
            scrollViewController =
                    new ScrollViewController<BitmapScrollView>(ImageViewActivity.this, imageView, imageView.getWidth(),
                            imageView.getHeight());
            scrollViewController.setScaleMode(ScrollViewController.ScaleMode.FIT_LARGEST);
        }
    };

    /*
     * Handle the provided image, if it's not null, or display an alert
     */
    void handleNewImage(BitmapDrawable newImage) {
        
        // Stored before the check, so onCreate can show a retained non-null image again after a
        // restart.
        stash.image = newImage;
        
        if (newImage != null && newImage.getBitmap() != null) {
            setImageDrawable(newImage);
        }
        else {
            Log.d(TAG, "Image was empty");
            // The dismiss listener finishes the activity, so a failed image closes the viewer.
            SimpleAlertDialogFragment df =
                    SimpleAlertDialogFragment.newInstance(R.string.image_viewer_title, R.string.error_image_not_downloaded);
            df.setOnDismissListener(dismissListener);
            df.show(getFragmentManager(), "alert");
        }

        // Hidden in both outcomes, since loading has ended either way.
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    private void setImageDrawable(BitmapDrawable d) {
        // Clearing the task marks the download as done, so onDestroy has nothing to cancel.
        stash.imageDownloadTask = null;
        imageView.setBitmapDrawable(d);
        imageView.post(resetSVC);
    }

    /*
     * Listener for ensuring that a failed image get will cause the activity to finish.
     */
    private SimpleAlertDialogFragment.OnDismissListener dismissListener = new SimpleAlertDialogFragment.OnDismissListener() {

        @Override
        public void onDismiss() {
            finish();
        }
    };

    private static class Stash {

        ImageDownloadCompletion imageDownloadCompletion;
        AsyncTask<?, ?, ?> imageDownloadTask;
        BitmapDrawable image;
    }

    private static class ImageDownloadCompletion extends DocumentDownloadCompletion {

        private ImageViewActivity activity;
        /**
         * MAX_FACTOR prevents downscaling imagery too much. This is the maximum multiple
         * of the screen size the dominant side of the original image may have before downsizing.
         */
        private static float MAX_FACTOR = 1.50f;

        public ImageDownloadCompletion(ImageViewActivity activity) {
            super(FormatPreference.File);
            this.activity = activity;
        }

        public void setActivity(ImageViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void documentDownloaded(Uri uri, String fileName) {
            // A null file name means the download produced no file; the user gets a toast and the
            // viewer closes.
            if (fileName == null) {
                Toast.makeText(activity, R.string.error_could_not_view_image, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
            else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                int screenWidth = display.getWidth();
                int screenHeight = display.getHeight();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                // which gives the size needed to choose a sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                // find the most dominant side first and calculate the sample size based on that
                boolean widthMajor = imageWidth >= imageHeight;
                // Only the longer side is compared, against the matching screen dimension times
                // MAX_FACTOR. Example: a 4000x3000 image on a 1080-wide screen exceeds 1620, so
                // sampleSize becomes (int)(4000/1620) = 2; an image within the limit keeps 1.
                int sampleSize = 1;
                if (widthMajor && imageWidth > screenWidth * MAX_FACTOR) {
                    sampleSize = (int) (imageWidth / (screenWidth * MAX_FACTOR));
                }
                else if (!widthMajor && imageHeight > screenHeight * MAX_FACTOR) {
                    sampleSize = (int) (imageHeight / (screenHeight * MAX_FACTOR));
                }

                Bitmap bitmap;
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                try {
                    bitmap = BitmapFactory.decodeFile(fileName, options);
                }
                catch (OutOfMemoryError e) {
                    // if we run out of memory, then we need to downscale again.
                    int oomSampleSize;
                    if (widthMajor) {
                        // The retry uses the plain ratio to the screen size without MAX_FACTOR,
                        // which gives a coarser sample for a large image; for the example above,
                        // 4000/1080 = 3.
                        oomSampleSize = imageWidth / screenWidth;
                    }
                    else {
                        oomSampleSize = imageHeight / screenHeight;
                    }

                    options.inSampleSize = oomSampleSize;
                    bitmap = BitmapFactory.decodeFile(fileName, options);
                }

                BitmapDrawable drawable = new BitmapDrawable(bitmap);

                // activity may be null based on configuration
                if (activity != null && drawable != null) {
                    // activity is null once a finishing activity has detached in onDestroy; the
                    // result is then dropped with a log entry.
                    activity.handleNewImage(drawable);
                }
                else {
                    Log.d(TAG, "activity or drawable was null; not setting image");
                }
            }
        }
    }
}
