/*
 * After a tile has been processed, checks whether the tile still overlaps the scroll view's
 * visible area. It then discards cached tiles of the same page at other zoom levels once tiles at
 * the current zoom level fully cover them, and redraws only the tile's rectangle.
 */
package com.solvalio.viewer.render;

import android.graphics.Rect;
import android.graphics.Region;

import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.scroll.PageScrollView;

import java.util.Vector;

public class PageRenderTask extends PageTask implements Runnable {

	/**
	 * Whether the tile lies within the visible area of the scroll view.
	 */
	@Override
	protected boolean isVisible() {
		PageScrollView scrollView = (PageScrollView)view.getViewer().getScrollView();
		Rect viewRect = new Rect();
		view.getHitRect(viewRect);
		Rect tileRect = new Rect(tile.bounds);
		// Shifts page-relative tile bounds by the view's position in its parent, so they can be
		// compared with the scroll view's drawing rect.
		tileRect.offset(viewRect.left, viewRect.top);
		Rect parentRect = new Rect();
		scrollView.getDrawingRect(parentRect);
		return Rect.intersects(parentRect, tileRect);
	}

	public PageRenderTask(PageTile tile, PDFPageView view, PageRenderer renderer, boolean waitThreadComletion){
		super(tile, view, renderer, waitThreadComletion);
	}
	
	/**
	 * Drops cached tiles of this page at other zoom levels that are fully
	 * covered by tiles at this tile's zoom level.
	 */
	private void pruneCoveredTiles() {
		Object[] cacheContents = PageRenderer.memoryCache.getTiles();
		
		Region tileRegion = new Region();
		Vector<Object> tilesToRemove = new Vector<Object>();
		Rect rect = new Rect();
		
		for (int i = 0; i < cacheContents.length; i++) {
			if (cacheContents[i] == null) continue;
			if (((PageTile)cacheContents[i]).getPage() != tile.getPage()) continue;
			if (((PageTile)cacheContents[i]).zoomLevel == tile.zoomLevel) continue;
			
			// Starts with the old tile's area and subtracts each same-page tile at the current
			// zoom level; anything left means part of it is still uncovered.
			tileRegion.set(((PageTile)cacheContents[i]).bounds);
			for (int j = 0; j < cacheContents.length; j++) {
				if (cacheContents[j] != null
						&& ((PageTile)cacheContents[j]).getPage() == tile.getPage()
						&& ((PageTile)cacheContents[j]).zoomLevel == tile.zoomLevel) {
					tileRegion.op(((PageTile)cacheContents[j]).bounds, Region.Op.DIFFERENCE);
				}
				
				tileRegion.getBounds(rect);
				// Stops as soon as nothing is left; rect from the last check is reused below.
				if (tileRegion.isEmpty() || (rect.width() == 0) || (rect.height() == 0)) break;
			}
			
			if (tileRegion.isEmpty() || (rect.width() == 0) || (rect.height() == 0)) {
				((PageTile)cacheContents[i]).setBitmapId(-1);
				tilesToRemove.add(((PageTile)cacheContents[i]));
			}
		}
		if (tilesToRemove.size() > 0) PageRenderer.memoryCache.removeTiles(tilesToRemove);
		
	}

	@Override
	protected void applyRender() {
		pruneCoveredTiles();
		
		// postInvalidate can be called off the UI thread, and it limits the redraw to this tile.
		view.postInvalidate(tile.bounds.left, tile.bounds.top, tile.bounds.right, tile.bounds.bottom);
		
	}
	
}
