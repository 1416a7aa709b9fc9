package com.solvalio.viewer.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.viewer.views.PDFPageView;

/*
 * Stand-in for com.solvalio.viewer.views.annotcomps.AnnotComponent of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController. It ties an annotation to its page view; the
 * stand-in document reads no annotations, so none is ever shown.
 */
public class AnnotComponent {

	protected b_2 annot;
	protected PDFPageView pageView;

	public AnnotComponent(b_2 annot, PDFPageView pageView) {
		this.annot = annot;
		this.pageView = pageView;
	}

	public Annotation getAnnot() {
		return annot;
	}

	public void doubleTap(MotionEvent event) {
		// The stand-in components have nothing to open.
	}
}
