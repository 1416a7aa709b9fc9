/*
 * Builds a leave-confirmation dialog from an inflated message view with a Cancel button, but shows
 * a separate dialog created from its builder rather than this instance. Callers add the OK handler
 * with setOnPositiveClick before calling show.
 */
package com.melvivik.android.etext.database.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melvivik.android.etext.R;

/**
 * 
 * This class creates a general alertDialog object.
 *
 */
public class LeaveApplicationAlertDialog extends AlertDialog {
	
	Builder			mBuilder;
	TextView		mLeaveMessage;

	/**
	 * Instantiates alert dialog with default cancel button.
	 * 
	 * @param context The context provided
	 */
	public LeaveApplicationAlertDialog(Context context) {
		super(context);
		
		mBuilder			= new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLeaveMessage =  (TextView) inflater.inflate(R.layout.leaving_message, null, false);
		
		// Back presses and outside touches cannot dismiss it, so the buttons are the way out.
		mBuilder.setView(mLeaveMessage)
		       .setCancelable(false)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
	       })
		  		.setTitle(R.string.leaving_etext);
	}

	public void setOnPositiveClick(DialogInterface.OnClickListener onClick) {
		mBuilder.setPositiveButton(android.R.string.ok, onClick);
	}
	
	/**
	 * Each call builds a fresh dialog from mBuilder, so later setter calls affect only dialogs
	 * shown afterwards.
	 */
	public void show() {
		AlertDialog alert = mBuilder.create();
		alert.show();
	}
}
