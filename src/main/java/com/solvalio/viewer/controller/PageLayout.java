package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.c.f;
import com.solvalio.android.c.j;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

public abstract class PageLayout implements DocumentListener {

	/**
	 * Reference of the controller handling the view
	 */
	protected ViewerController handler;

	/**
	 * Currently selected page. This is one indexed
	 */
	protected int currentPage;

	public PageLayout(ViewerController controller) {
		handler = controller;
	}

	/**
	 * Get the position of the current scroll location at the given zoom
	 */
	public abstract f getPositionForZoom(float zoom);

	/**
	 * Find the PDFPageView that represents a certain PDFPage instance
	 */
	public abstract PDFPageView findPageView(PDFPage page);

	/**
	 * Add a page the container
	 */
	protected abstract void addPage(int pageIx);

	/**
	 * Scroll to a position on a page of the document
	 */
	public abstract void scrollToPageOffset(int pageNumber, int offsetX, int offsetY);

	/**
	 * Invalidate a region of a page
	 */
	public abstract void invalidatePageRegion(int pageIx, RectF pageCoord);

	/**
	 * Scroll to region of specified page. The function takes care of making sure the region will be visible after scrolling to it
	 */
	public abstract void scrollToPageRegion(int pageIx, RectF rect, Rect coveredArea);

	/**
	 * Sets the selected page so that the page label can be updated to reflect the current page the user is on
	 */
	public abstract void updateCurrentPage(boolean viewResize);

	/**
	 * Set the current page
	 */
	public void setCurrentPage(int currentPage) {
		if (handler.getDocument2() == null) {
			handler.getToolHandler().getTvPages().setText(currentPage + " " + j.b("of") + " " + 0);
			this.currentPage = 0;
		} else {
			handler.getToolHandler().getTvPages().setText(currentPage + " " + j.b("of") + " " + handler.getDocument2().getPageCount());
			this.currentPage = currentPage;
		}
	}

	/**
	 * Get the PDF page container for the specified page
	 */
	public abstract PDFPageView getPageView(int pageIx);

	@Override
	public void documentOpened() {
		loadPages();
	}

	@Override
	public void documentSaved(String fileName) {
	}

	/**
	 * Scroll a page to the top
	 */
	public abstract void scrollToPageTop(int pageIx);

	/**
	 * Remove a page from the layout
	 */
	public abstract void removePage(int pageIx);

	/**
	 * Remove all pages from the layout
	 */
	public abstract void clearPages();

	/**
	 * Load the pages into the layout
	 */
	protected abstract void loadPages();

	/**
	 * Get the page that is currently selected (one indexed)
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Get the spacing between pages
	 */
	public abstract float getPageSpacing();

	/**
	 * @return number of pages that are currently loaded
	 */
	public abstract int getPageCount2();

	/**
	 * @return height of the divider that is rendered between pages
	 */
	public abstract float getDividerHeight();
}
