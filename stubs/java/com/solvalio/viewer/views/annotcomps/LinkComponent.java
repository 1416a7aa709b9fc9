package com.solvalio.viewer.views.annotcomps;

import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.viewer.views.PDFPageView;

/*
 * Stand-in for com.solvalio.viewer.views.annotcomps.LinkComponent of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController.createComponent.
 */
public class LinkComponent extends AnnotComponent {

	public LinkComponent(b_2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
