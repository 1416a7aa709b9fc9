package com.solvalio.viewer.views.scroll;

import android.content.Context;

/*
 * Stand-in for com.solvalio.viewer.views.scroll.PageScrollView of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: PageRenderTask, which casts the viewer's scroll view to it.
 */
public class PageScrollView extends ScrollView {

	public PageScrollView(Context context) {
		super(context);
	}
}
