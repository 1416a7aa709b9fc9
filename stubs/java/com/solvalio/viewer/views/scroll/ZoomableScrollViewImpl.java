package com.solvalio.viewer.views.scroll;

import android.content.Context;

/*
 * Stand-in for com.solvalio.viewer.views.scroll.ZoomableScrollViewImpl of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController, which makes the scroll view with it. It extends
 * views.continuous.ZoomableScrollViewImpl so that the one object passes the
 * casts of ContinuousPageLayout and PageRenderTask too.
 */
public class ZoomableScrollViewImpl extends com.solvalio.viewer.views.continuous.ZoomableScrollViewImpl {

	public ZoomableScrollViewImpl(Context context) {
		super(context);
	}
}
