package com.melvivik.android.etext.controller.search;

import android.os.Bundle;
import android.view.View;

import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;

/**
 * Book text search: shows SearchControllerFragment, with SearchHistoryFragment pushed on top of it.
 * A picked result is returned to the reader as the "PageNumber" extra (set by SearchControllerFragment).
 */
public class SearchActivity extends NavigationController {

    @SuppressWarnings("unused")
    private static final String TAG = "Search Controller";

    private boolean backButtonPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remember that the user came back with the back button, so the search page shows the keyboard
        setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed = true;
                popNavController();
            }
        });
    }

    @Override
    protected FragmentViewController getChildFragment() {
        return new SearchControllerFragment();
    }

    public boolean backButtonPressed() {
        return backButtonPressed;
    }

    public void setBackButtonPressed(boolean pressed) {
        backButtonPressed = pressed;
    }
}
