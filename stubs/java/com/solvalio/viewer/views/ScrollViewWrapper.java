package com.solvalio.viewer.views;

import android.content.Context;
import android.widget.FrameLayout;

/*
 * Stand-in for com.solvalio.viewer.views.ScrollViewWrapper of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: QPDFViewerView.initScrollViewWrapper, ViewerController,
 * ContinuousPageLayout. It is the frame that holds the scroll view.
 */
public class ScrollViewWrapper extends FrameLayout {

	public ScrollViewWrapper(Context context) {
		super(context);
	}
}
