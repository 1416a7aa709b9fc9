/*
 * Gives a subclass a ProgressDialog with a horizontal bar from 0 to 100 and the subclass's
 * message; callers then move the bar through getProgressDialog.
 */
package com.melvivik.android.etext.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A cancelable dialog with a horizontal progress bar (0-100) and the message the subclass gives.
 */
public abstract class ProgressDialogFragment extends DismissHackDialogFragment {

    private ProgressDialog progressDialog;

    protected abstract CharSequence getProgressMessage();

    /**
     * Null until onCreateDialog has run; after that it is the dialog whose progress callers set.
     */
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getProgressMessage());
        return progressDialog;
    }
}
