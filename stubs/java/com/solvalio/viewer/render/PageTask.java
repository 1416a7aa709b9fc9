package com.solvalio.viewer.render;

import com.solvalio.viewer.views.PDFPageView;

/*
 * Stand-in for com.solvalio.viewer.render.PageTask of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Subclassed by PageRenderTask. The stand-in renders no tile bitmaps: a task
 * whose tile is visible applies its render (the page view repaints).
 */
public abstract class PageTask implements Runnable {

	protected PageTile tile;
	protected PDFPageView view;
	protected PageRenderer renderer;
	protected boolean waitThreadCompletion;

	protected PageTask(PageTile tile, PDFPageView view, PageRenderer renderer, boolean waitThreadCompletion) {
		this.tile = tile;
		this.view = view;
		this.renderer = renderer;
		this.waitThreadCompletion = waitThreadCompletion;
	}

	protected abstract boolean isVisible();

	protected abstract void applyRender();

	public void run() {
		if (isVisible()) {
			applyRender();
		}
	}
}
