package com.solvalio.viewer.render;

import android.graphics.Rect;

/*
 * Stand-in for com.solvalio.viewer.render.PageTile of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: PageRenderer, PageRenderTask, TileMemoryCache. getPage() is
 * generic because PageRenderer both compares it with a PDFPage and passes it
 * as a page index. The stand-in viewer makes no tiles (its page views paint
 * their pages themselves), so no tile is ever made.
 */
public class PageTile {

	public Rect bounds = new Rect();
	public float zoomLevel;
	private Object page;
	private int bitmapId = -1;

	@SuppressWarnings("unchecked")
	public <T> T getPage() {
		return (T) page;
	}

	public void setBitmapId(int bitmapId) {
		this.bitmapId = bitmapId;
	}
}
