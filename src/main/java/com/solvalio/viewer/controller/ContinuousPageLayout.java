package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvalio.android.c.f;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.continuous.PageSpacerView;
import com.solvalio.viewer.views.continuous.ZoomableScrollViewImpl;

import java.util.Vector;

/**
 * Impementation of the page layout manager for continuous mode
 * 
 */
public class ContinuousPageLayout extends PageLayout {

	/**
	 * Android view that provides zoom functionality
	 */
	protected ZoomableScrollViewImpl scrollView;

	/**
	 * Parent view that contains the page container
	 */
	private FrameLayout container;

	/**
	 * Container for PDF page views
	 */
	private LinearLayout pageContainer;

	/**
	 * Vector of PDF page views that are contained in the view
	 */
	private Vector<PDFPageView> pageViews;

	public ContinuousPageLayout(ViewerController handler) {
		super(handler);

		scrollView = (ZoomableScrollViewImpl) handler.getScrollView();
		container = handler.getScrollWrapper();
		pageContainer = handler.getPageLayout();

		pageViews = new Vector<PDFPageView>();
	}

	/**
	 * Convert from the page's coordinate system, to the view's coordinate system
	 */
	private Rect toViewRect(int pageIx, RectF rect) {
		PDFPageView pageView = pageViews.get(pageIx);

		ViewerUtils.mapToPage(rect, pageView.getPage(), handler.getViewer());

		return new Rect((int) rect.left + pageView.getLeft() - 1, (int) rect.top + pageView.getTop() - 1, (int) rect.right + pageView.getLeft() + 1, (int) rect.bottom + pageView.getTop() + 1);
	}

	/**
	 * Get the location that corresponds to the current view's scroll position
	 */
	@Override
	public f getPositionForZoom(float zoom) {
		int pageNum = -1;
		float yOffset = -1;

		for (int i = 0; i < pageViews.size(); i++) {
			PDFPageView pageView = pageViews.get(i);
			if (scrollView.getScrollY() > pageView.getBottom())
				continue;

			pageNum = pageView.getPage().getPageIndex();
			yOffset = scrollView.getScrollY() - pageView.getTop();
			break;
		}

		if (pageNum > -1)
			return new f(pageNum, (int) (scrollView.getScrollX() / zoom), (int) (yOffset / zoom), zoom);

		return null;
	}

	@Override
	public PDFPageView findPageView(PDFPage page) {
		for (PDFPageView pageView : pageViews) {
			if (pageView.getPage() == page)
				return pageView;
		}

		return null;
	}

	/**
	 * Add a page the container
	 */
	@Override
	protected void addPage(int pageIx) {

		PDFPageView pageView = new PDFPageView(handler.getViewer(), handler.getDocument2().getPage(pageIx), handler.getZoom());

		pageView.setOnTouchListener(handler.getDrawingToolManager());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageContainer.getLayoutParams());
		params.setMargins(0, 0, 0, 0);

		pageContainer.addView(pageView, params);

		pageViews.add(pageView);

		PageSpacerView spacer = new PageSpacerView(handler.getActivity(), handler.getZoom(), pageView.getPage().getDisplayWidth());

		pageContainer.addView(spacer);
	}

	@Override
	public void scrollToPageOffset(int pageNum, int offsetX, int offsetY) {
		if (pageNum <= 0 || pageNum - 1 >= pageViews.size())
			return;

		PDFPageView pageView = pageViews.get(pageNum - 1);

		float relativeOffsetX = (float) offsetX / (float) pageView.getPage().getDisplayWidth();
		float relativeOffsetY = (float) offsetY / (float) pageView.getPage().getDisplayHeight();

		int viewOffsetY = (int) (relativeOffsetY * pageView.getHeight() + pageView.getTop());
		int viewOffsetX = (int) (pageView.getWidth() * relativeOffsetX);

		scrollView.scrollTo(viewOffsetX, viewOffsetY);
		setCurrentPage(pageNum);
	}

	@Override
	public void invalidatePageRegion(int pageIx, RectF region) {
		Rect rTmp = new Rect();
		scrollView.getDrawingRect(rTmp);

		// Convert from page coordinates to container coordinates
		Rect rAnnot = toViewRect(pageIx, region);
		if (rTmp.contains(rAnnot))
			container.postInvalidate(); // If it's completely contained, no need to advance the view
		else if (rAnnot.intersect(rTmp)) {
			container.postInvalidate();
		}
	}

	@Override
	public void scrollToPageRegion(int pageIx, RectF region, Rect drawingRect) {
		RectF rPin = new RectF(region);

		Rect rNie = new Rect();
		scrollView.getDrawingRect(rNie);

		// Convert from page coordinates to container coordinates
		Rect rAnnot = toViewRect(pageIx, rPin);

		// Figure out the center of the region
		int scrollX = Math.max(rAnnot.centerX() - rNie.width() / 2, 0);
		int scrollY = Math.max(rAnnot.centerY() - rNie.height() / 2, 0);

		// Determine if the region is visible
		if (!rNie.contains(rAnnot)) {
			// Not visible. Need to scroll the view
			scrollView.scrollTo(scrollX, scrollY);
		} else {
			if (Rect.intersects(drawingRect, new Rect(rAnnot.left - rNie.left, rAnnot.top - rNie.top, rAnnot.right - rNie.left, rAnnot.bottom - rNie.top))) {
				// Even though it is visible, it is covered by the given area, so
				// scroll to where it'll be centered
				scrollView.scrollTo(scrollX, scrollY);
			}
		}
	}

	/**
	 * Set the current page
	 */
	@Override
	public void updateCurrentPage(boolean viewResize) {
		if (pageViews.size() == 0)
			setCurrentPage(0);

		int yPos = scrollView.getScrollY() + handler.getViewer().getHeight() / 2;

		int pageIx = 1;
		for (int i = 0; i < pageViews.size(); i++) {
			PDFPageView pageView = pageViews.get(i);

			if (yPos > pageView.getBottom())
				continue;

			pageIx = pageView.getPage().getPageIndex() + 1;
			break;
		}

		setCurrentPage(pageIx);
	}

	@Override
	public PDFPageView getPageView(int pageIx) {
		return pageViews.get(pageIx);
	}

	@Override
	public void documentOpened() {
		super.documentOpened();
	}

	@Override
	public void scrollToPageTop(int pageNum) {
		if (pageNum <= 0 || pageNum - 1 >= pageViews.size())
			return;

		PDFPageView pageView = pageViews.get(pageNum - 1);

		int scrollTo = pageView.getTop();
		scrollView.scrollTo(scrollView.getScrollX(), scrollTo);

		setCurrentPage(pageNum);
	}

	@Override
	public void removePage(int pageNum) {
		// Find the page view whose page is no longer part of the document
		int pageIx = -1;
		for (int i = 0; i < pageContainer.getChildCount(); i++) {
			if (!(pageContainer.getChildAt(i) instanceof PDFPageView))
				continue;

			if (((PDFPageView) pageContainer.getChildAt(i)).getPage().getPageIndex() != -1)
				continue;

			pageIx = i;
			break;
		}

		if (pageIx != -1) {
			pageContainer.removeViewAt(pageIx);

			if (pageContainer.getChildAt(pageIx) instanceof PageSpacerView)
				pageContainer.removeViewAt(pageIx);
		}

		pageViews.remove(pageNum);
	}

	@Override
	public void clearPages() {
		if (pageContainer.getChildCount() > 0) {
			pageContainer.removeAllViews();
			pageViews.clear();

		}

		scrollView.scrollTo(0, 0);
	}

	@Override
	protected void loadPages() {
		for (int i = 0; i < handler.getDocument2().getPageCount(); i++)
			addPage(i);
	}

	@Override
	public float getPageSpacing() {
		return handler.getFitZoom() * 0.5f;
	}

	@Override
	public int getPageCount2() {
		return pageViews.size();
	}

	@Override
	public float getDividerHeight() {
		return 64;
	}

	public void refreshLayout() {
		scrollView.validate();
	}

	/**
	 * Whenever the zoom is changed, we need to re-layout the pages
	 */
	@Override
	public void zoomChanged(float zoomFactor) {
		for (int i = 0; i < pageContainer.getChildCount(); i++) {
			View v = pageContainer.getChildAt(i);
			if (v instanceof PDFPageView)
				((PDFPageView) v).zoomChanged(zoomFactor);
			else
				((PageSpacerView) v).zoomChanged(zoomFactor);
		}

		scrollView.validate();
	}
}
