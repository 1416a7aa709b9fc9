/*
 * Shows a titled alert with one OK button, built from two string resource ids, and passes its
 * dismissal on to an optional listener. newInstance stores the ids in the fragment arguments and
 * onCreateDialog reads them back, so a re-created fragment builds the same alert.
 */
package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with a title, a message and an OK button; tells its listener when it is dismissed.
 */
public class SimpleAlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Held only in this field and not in the arguments, so a re-created fragment has no listener
     * until one is set again.
     */
    private OnDismissListener onDismissListener;

    public static SimpleAlertDialogFragment newInstance(int titleResId, int messageResId) {
        SimpleAlertDialogFragment df = new SimpleAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putInt(ARG_MESSAGE_ID, messageResId);
        df.setArguments(args);
        return df;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE_ID))
                .setMessage(getArguments().getInt(ARG_MESSAGE_ID))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the default dismissal handling; with no listener set, nobody is told.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
