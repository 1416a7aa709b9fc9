/*
 * Builds a two-button alert dialog from title and message resource ids kept in the fragment
 * arguments. It calls the registered listener only when the positive button is pressed, and cancel
 * just dismisses. Create it through newInstance so the arguments exist before onCreateDialog reads
 * them.
 */
package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An OK/Cancel question; OK tells the listener.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * This is not kept in the arguments, so a recreated fragment has it null until it is set
     * again, and OK then does nothing.
     */
    private OnConfirmListener onConfirmListener;

    /**
     * The ids go in a Bundle rather than fields because the platform restores arguments when it
     * recreates the fragment.
     */
    public static ConfirmationDialogFragment newInstance(int titleResId, int messageResId) {
        ConfirmationDialogFragment df = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putInt(ARG_MESSAGE_ID, messageResId);
        df.setArguments(args);
        return df;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE_ID))
                .setMessage(getArguments().getInt(ARG_MESSAGE_ID))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirmListener != null) {
                            onConfirmListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
