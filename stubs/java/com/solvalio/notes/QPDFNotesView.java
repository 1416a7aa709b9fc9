package com.solvalio.notes;

import android.app.Activity;

import com.solvalio.viewer.QPDFViewerView;

/*
 * Stand-in for com.solvalio.notes.QPDFNotesView of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.createContextMenuDialog, which casts its viewer
 * to it.
 */
public class QPDFNotesView extends QPDFViewerView {

	public QPDFNotesView(Activity activity, boolean editable) {
		super(activity, editable);
	}
}
