package com.solvalio.notes.views.annotcomps.impl;

import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.notes.views.annotcomps.impl.MarkupComponent of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.createEditableComponent.
 */
public class MarkupComponent extends AnnotComponent {

	public MarkupComponent(b_2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
