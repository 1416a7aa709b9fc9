package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.viewer.controller.ViewerController;

/*
 * Stand-in for com.solvalio.viewer.views.scroll.ScrollView of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: ViewerController, DocumentLoadTask. A frame whose child (the page
 * column) may be larger than itself in both directions; a drag scrolls it
 * while scrolling is allowed. With clamping on, scrollToOnZoom keeps the
 * position inside the child.
 */
public class ScrollView extends FrameLayout {

	protected ViewerController viewer;
	protected boolean canScroll = true;
	protected boolean shouldClamp = true;
	private float lastX;
	private float lastY;

	public ScrollView(Context context) {
		super(context);
	}

	public void setViewer(ViewerController viewer) {
		this.viewer = viewer;
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	public void setShouldClamp(boolean shouldClamp) {
		this.shouldClamp = shouldClamp;
	}

	public void scrollToOnZoom(int x, int y) {
		if (shouldClamp && getChildCount() > 0) {
			View child = getChildAt(0);
			x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
			y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		}
		scrollTo(x, y);
	}

	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canScroll) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			scrollToOnZoom(getScrollX() + (int) (lastX - event.getX()), getScrollY() + (int) (lastY - event.getY()));
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
