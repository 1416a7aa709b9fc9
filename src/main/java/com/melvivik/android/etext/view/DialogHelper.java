/*
 * Shows and hides one progress dialog fragment, found by a fixed tag, on the fragment manager
 * passed in. showDialog adds the fragment only when none with that tag exists, then runs pending
 * transactions at once. hideDialog removes it again if it is attached. A static flag shared by all
 * callers makes a show call return early while another show is in progress.
 */
package com.melvivik.android.etext.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.IndeterminateProgressDialogFragment;
import com.melvivik.android.etext.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class for managing a dialog.
 */
public class DialogHelper {

    public static final String TAG = DialogHelper.class.getSimpleName();

    /**
     * Tag of the progress dialog fragment.
     */
    private static final String DIALOG_PROGRESS_TAG = "progressDialog";

    /**
     * Set to true for the duration of showDialog; a show call that finds it set returns without
     * adding anything.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * Shows the progress indication dialog.
     */
    public static void showDialog(FragmentManager fragmentManager) {

        Log.d(TAG, "DialogHelper.showDialog");

        if (fragmentManager == null) {
            return;
        }

        if (processing.get()) {
            return;
        }
        processing.set(true);

        // The dialog is added through a transaction only if it isn't already present.
        IndeterminateProgressDialogFragment dialogFragment = (IndeterminateProgressDialogFragment)
                fragmentManager.findFragmentByTag(DIALOG_PROGRESS_TAG);
        if (dialogFragment == null) {
            dialogFragment = IndeterminateProgressDialogFragment.newInstance(R.string.loading);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialogFragment, DIALOG_PROGRESS_TAG);
            ft.commitAllowingStateLoss();
            try {
                // Running the pending transactions now attaches the fragment at once, so a
                // repeated show finds it by tag instead of adding a second dialog.
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                Log.e("DialogHelper", "Exception during background processing", e);
            }
        }
        // Reached even when executePendingTransactions throws IllegalStateException, since that
        // exception is caught above.
        processing.set(false);
    }

    /**
    * Hides the progress indication dialog.
    */
    public static void hideDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        IndeterminateProgressDialogFragment dialogFragment = (IndeterminateProgressDialogFragment)
                fragmentManager.findFragmentByTag(DIALOG_PROGRESS_TAG);
        // A fragment that is found but not currently added is left as it is.
        if (dialogFragment != null && dialogFragment.isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            try {
                ft.remove(dialogFragment);
                // Unlike commit, this does not throw when the activity state has already been
                // saved.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e("DialogHelper", "Exception during background processing", e);
            }
        }
    }
}
