package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.notes.dialogs.props.MarkupPropsDialog of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.createPropsDialog.
 */
public class MarkupPropsDialog extends AnnotationPropsDialog {

	public MarkupPropsDialog(Activity activity, AnnotComponent annotComp, boolean showOnlyAP) {
		super(activity, annotComp, showOnlyAP);
	}
}
