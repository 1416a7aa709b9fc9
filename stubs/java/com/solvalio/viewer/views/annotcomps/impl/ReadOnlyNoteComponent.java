package com.solvalio.viewer.views.annotcomps.impl;

import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/*
 * Stand-in for com.solvalio.viewer.views.annotcomps.impl.ReadOnlyNoteComponent
 * of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController.createViewComponent.
 */
public class ReadOnlyNoteComponent extends AnnotComponent {

	public ReadOnlyNoteComponent(b_2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
