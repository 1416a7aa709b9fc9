package com.solvalio.notes.views.annotcomps.impl;

import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.notes.views.annotcomps.impl.ButtonComponent of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.createEditableComponent.
 */
public class ButtonComponent extends AnnotComponent {

	public ButtonComponent(b_2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
