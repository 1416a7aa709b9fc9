/*
 * Dialog that reads an image URL extra, asks the DataStore to download it as a Drawable, and hands
 * the returned task to the base dialog as pending. When the download completes, the callback puts
 * the drawable into the layout's ImageView and redraws it. A failed download is only logged.
 */
package com.melvivik.android.etext.controller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.TouchOutsideDismissableDialog;

/**
 * This dialog contains an ImageView. When created, it is passed the URL of an image to download.
 */
public class ImageViewDialog extends TouchOutsideDismissableDialog {

    private static final String TAG = "Pearson ImageViewDialog";
    
    public static final String IMAGE_URL = "Image URL";
    
    private ImageView image;
    
    @Override
    public Stash getStash() {
        return new Stash();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.image_view_dialog);
        
        image = (ImageView) findViewById(R.id.image);
        
        Intent args = getIntent();
        String link = args.getStringExtra(IMAGE_URL);
        
        DataStore dataStore = ((PearsonApplication) getApplication()).getDataStore();
        // Requesting the Drawable format means the callback receives a decoded image rather than a
        // file location.
        DocumentDownloadCompletion d = new StreamDownloadCompletion();
        AsyncTask<?, ?, ?> downloadTask = dataStore.downloadDocumentAtUrl(link, d);
        addPendingTask(downloadTask);
    }
    
    /**
     * A non-static inner class, so the callback can write directly into this dialog's ImageView
     * field.
     */
    @SuppressWarnings("deprecation")
    private class StreamDownloadCompletion extends DocumentDownloadCompletion {

        public StreamDownloadCompletion() {
            super(FormatPreference.Drawable);
        }
        
        @Override
        public void documentDownloaded(Drawable drawable) {
            // A null drawable is only logged, and the dialog stays open with an empty image.
            if (drawable == null) {
                // could not download properly
                Log.d(TAG, "Image was not downloaded successfully");
            }
            else {
                image.setImageDrawable(drawable);
                // Forces a redraw so the new drawable appears at once.
                image.invalidate();
            }
            
        }
    }
}
