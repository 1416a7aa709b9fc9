package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;

/**
 * The bookshelf screen, started after sign-in. It hosts the BookshelfFragment, which reads the
 * interstitial launch extras (bookid, lastaccessedcourseid, absolutePageNumber, printedPageNumber,
 * interstitiallaunch) from this activity's intent.
 */
public class HomeActivity extends Activity {

    private static final String TAG = "Pearson HomeActivity";
    private static final String FRAGMENT_TAG = "BookshelfFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "HomeActivity oncreate called");

        setContentView(R.layout.book_container);

        FragmentManager fragmentManager = getFragmentManager();
        BookshelfFragment fragment = (BookshelfFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        // if the fragment doesn't already exist, we have to create one and add it
        if(fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new BookshelfFragment();
            fragmentTransaction.add(R.id.book_fragment, fragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }
}
