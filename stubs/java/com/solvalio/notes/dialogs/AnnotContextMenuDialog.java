package com.solvalio.notes.dialogs;

import android.app.Dialog;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.notes.dialogs.AnnotContextMenuDialog of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.createContextMenuDialog. The stand-in has no
 * annotations to act on, so the menu is empty.
 */
public class AnnotContextMenuDialog extends Dialog {

	protected final AnnotComponent annotComp;

	public AnnotContextMenuDialog(QPDFNotesView view, AnnotComponent annotComp) {
		super(view.getContext());
		this.annotComp = annotComp;
	}
}
