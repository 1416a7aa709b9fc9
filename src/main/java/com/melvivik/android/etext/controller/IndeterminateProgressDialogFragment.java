package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;

/**
 * This displays a simple progress dialog with a configurable message.
 */
public class IndeterminateProgressDialogFragment extends DismissHackDialogFragment {

    private static final String TAG = "Pearson IndeterminateProgressDialogFragment";
    
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_IS_CANCELABLE = "isCancelable";
    
    /**
     * Returns a new instance of an IndeterminateProgressDialogFragment with the specified messageId.
     * This dialog will have no cancel button.
     * 
     * @param messageId the resource id for the message to be displayed
     * @return a new IndeterminateProgressDialog with a message to be displayed
     */
    public static IndeterminateProgressDialogFragment newInstance(int messageId) {
        return newInstance(messageId, false);
    }
    
    /**
     * Returns a new instance of an IndeterminateProgressDialog with the specified messageId.
     * If the isCancelable argument is true, then the dialog will show a cancel button that
     * finishes the activity.
     * 
     * @param messageId the resource id for the message to be displayed
     * @param isCancelable boolean to set if the dialog is cancelable
     * @return a new IndeterminateProgressDialog with a message to be displayed
     */
    public static IndeterminateProgressDialogFragment newInstance(int messageId, boolean isCancelable) {
        IndeterminateProgressDialogFragment df = new IndeterminateProgressDialogFragment();
        df.setArguments(messageId, isCancelable);
        return df;
    }
    
    /**
     * Sets the arguments for the Dialog that will be created.
     * 
     * @param messageId the resource id to be displayed in the dialog
     * @param isCancelable set if the dialog shows a cancel button that finishes the activity
     */
    protected void setArguments(int messageId, boolean isCancelable) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putBoolean(ARG_IS_CANCELABLE, isCancelable);
        setArguments(args);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        
        boolean isCancelable = getArguments().getBoolean(ARG_IS_CANCELABLE);
        if (isCancelable == true) {
            String cancel = getString(R.string.cancel);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "Cancel!");
                    getActivity().finish();
                }
            });
        }
        
        Resources r = activity.getResources();
        progressDialog.setMessage(r.getString(getArguments().getInt(ARG_MESSAGE_ID)));
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }

}
