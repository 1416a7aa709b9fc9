package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.notes.dialogs.props.OvalPropsDialog of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.createPropsDialog.
 */
public class OvalPropsDialog extends AnnotationPropsDialog {

	public OvalPropsDialog(Activity activity, AnnotComponent annotComp, boolean showOnlyAP) {
		super(activity, annotComp, showOnlyAP);
	}
}
