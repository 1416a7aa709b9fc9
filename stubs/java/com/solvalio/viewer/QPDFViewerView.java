package com.solvalio.viewer;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.controller.ViewerController;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.scroll.ScrollView;

/*
 * Stand-in for com.solvalio.viewer.QPDFViewerView of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: ViewerController, ContinuousPageLayout, PDFPageView. The view
 * makes its ViewerController, which lays the pages out inside it.
 */
public class QPDFViewerView extends RelativeLayout {

	private final Activity activity;
	private final ViewerController controller;

	public QPDFViewerView(Activity activity, boolean editable) {
		super(activity);
		this.activity = activity;
		this.controller = new ViewerController(this, editable);
	}

	public ViewerController getController() {
		return controller;
	}

	public Activity getActivity() {
		return activity;
	}

	public void clearAnnotationSelection() {
		// The stand-in reads no annotations, so none can be selected.
	}

	public Location getToolbarLocation() {
		return Location.TOP;
	}

	public View getToolbar() {
		return controller.getToolHandler().getToolbar();
	}

	public ScrollViewWrapper initScrollViewWrapper() {
		return new ScrollViewWrapper(getContext());
	}

	public PDFPageView getPageView(PDFPage page) {
		return controller.getPageManager().findPageView(page);
	}

	public PDFDocument getDocument() {
		return controller.getDocument2();
	}

	public ScrollView getScrollView() {
		return controller.getScrollView();
	}
}
