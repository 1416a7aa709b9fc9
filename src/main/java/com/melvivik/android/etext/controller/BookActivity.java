/*
 * Hosts the book reading screen. It lays out a container under an overlaid action bar, logs a
 * book-opened analytics event with the title from the launching intent, and places one retained
 * BookFragment. Touch events the activity receives are handed to that fragment. Pressing back
 * clears the stored launch URI before closing.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.util.Log;

public class BookActivity extends Activity {

    private static final String TAG = "Pearson BookActivity";
    private static final String FRAGMENT_TAG = "BookFragment";

    private BookFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "BookActivity oncreate called");

        // Window features must be requested before setContentView; the window rejects them once
        // content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.book_container);
        GAManager.sendEvent(GAManager.CATEGORY_BOOK, GAManager.ACTION_BOOK_CLICKED, getIntent().getStringExtra(BookArgs.BOOK_TITLE));

        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the framework restores the retained fragment under this tag, so looking
        // it up first avoids adding a second copy.
        fragment = (BookFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        // if the fragment doesn't already exist, we have to create one and add it
        if(fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new BookFragment();
            // Retaining keeps the same fragment instance across activity recreation.
            fragment.setRetainInstance(true);
            fragmentTransaction.add(R.id.book_fragment, fragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // clear the saved launch uri when the book is closed manually
        PearsonApplication app = (PearsonApplication) getApplication();
        app.getDataStore().saveLaunchURI(null);

        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me){
        Log.d(TAG, "BookActivity onTouchEvent ");
        // The fragment field is assigned in onCreate on both paths.
        return fragment.onTouchEvent(me);
    }
}
