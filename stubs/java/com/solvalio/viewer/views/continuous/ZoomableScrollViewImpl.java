package com.solvalio.viewer.views.continuous;

import android.content.Context;

import com.solvalio.viewer.views.scroll.PageScrollView;

/*
 * Stand-in for com.solvalio.viewer.views.continuous.ZoomableScrollViewImpl
 * of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ContinuousPageLayout, which casts the viewer's scroll view (a
 * views.scroll.ZoomableScrollViewImpl, the subclass) to it and calls
 * validate() after the pages change size.
 */
public class ZoomableScrollViewImpl extends PageScrollView {

	public ZoomableScrollViewImpl(Context context) {
		super(context);
	}

	public void validate() {
		requestLayout();
		invalidate();
	}
}
