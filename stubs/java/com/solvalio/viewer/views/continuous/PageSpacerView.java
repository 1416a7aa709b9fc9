package com.solvalio.viewer.views.continuous;

import android.app.Activity;
import android.view.View;

/*
 * Stand-in for com.solvalio.viewer.views.continuous.PageSpacerView of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ContinuousPageLayout, which puts one below each page. It is the
 * page's width and a 10 point gap high, times the zoom.
 */
public class PageSpacerView extends View {

	private static final float GAP = 10;

	private final float pageWidth;
	private float zoom;

	public PageSpacerView(Activity activity, float zoom, float pageWidth) {
		super(activity);
		this.zoom = zoom;
		this.pageWidth = pageWidth;
	}

	public void zoomChanged(float zoom) {
		this.zoom = zoom;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) (pageWidth * zoom), (int) (GAP * zoom));
	}
}
