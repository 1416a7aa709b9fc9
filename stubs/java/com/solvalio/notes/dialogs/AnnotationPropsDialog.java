package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.notes.dialogs.AnnotationPropsDialog of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Base of the props dialogs that ViewerController.createPropsDialog makes.
 * The stand-in has no annotations, so the dialogs show no properties.
 */
public class AnnotationPropsDialog extends Dialog {

	protected final AnnotComponent annotComp;
	protected final boolean showOnlyAP;

	public AnnotationPropsDialog(Activity activity, AnnotComponent annotComp, boolean showOnlyAP) {
		super(activity);
		this.annotComp = annotComp;
		this.showOnlyAP = showOnlyAP;
	}
}
