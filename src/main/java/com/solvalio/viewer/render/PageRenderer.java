package com.solvalio.viewer.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.solvalio.android.pdf.nativ.NativeBitmapCache21;
import com.solvalio.android.pdf.nativ.NativeBitmapCache22;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.controller.ViewerController;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PageRenderer implements DocumentListener {

	/**
	 * Whether the native bitmap cache has been initialized.
	 */
	private static boolean nativeReady = false;
	
	/**
	 * In-memory store of page tiles, sized by cacheSize.
	 */
	static TileMemoryCache memoryCache;
	
	/**
	 * Bitmap storage for tiles. A native cache is used when available,
	 * otherwise a Java-based one.
	 */
	static BitmapCache bitmapCache;

	/**
	 * Default tile dimensions.
	 */
	public static int tileWidth = 512;

	public static int tileHeight = 512;

	/**
	 * The size of the cache, set from the available memory.
	 */
	public static int cacheSize = 16;

	/**
	 * Pool of page views.
	 */
	ViewPool pageViews;

	public static int pageCapacity = 10;

	/**
	 * Viewer this renderer works for.
	 */
	protected ViewerController viewer;
	
	/**
	 * Renders tasks in background to maintain the UI responsive while generating tile bitmaps.
	 */
	protected ThreadPoolExecutor executor;
	
	/**
	 * Create a renderer. 
	 */
	public PageRenderer(ViewerController viewer) {
		executor = new ThreadPoolExecutor(1, 1, 250, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		configureCache();
		if (memoryCache == null){
			memoryCache = new TileMemoryCache(cacheSize);
		}
		
		pageViews = new ViewPool(pageCapacity);
		
		this.viewer = viewer;
	}
	
	/**
	 * Sets the cache size from the available memory and initializes the
	 * bitmap cache.
	 */
	private void configureCache() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		if(maxMemory== Long.MAX_VALUE || maxMemory >= 32*1024*1024) {
			cacheSize = 32;
		} else {
			cacheSize = (int) (maxMemory/(1024*1024));
		} 
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && NativeBitmapCache22.isNativeAvailable()){
			if (bitmapCache == null) bitmapCache = new NativeBitmapCache22();
			if (!nativeReady){
				if (bitmapCache.init(cacheSize, tileWidth, tileHeight) == -1) {
					bitmapCache = null;
				} else {		
					nativeReady = true;
				}
			}
			
		}
		if (bitmapCache == null && NativeBitmapCache21.isNativeAvailable()){
			
			if (bitmapCache == null) bitmapCache = new NativeBitmapCache21();
			if (!nativeReady){
				if (bitmapCache.init(cacheSize, tileWidth, tileHeight) == -1) {
					bitmapCache = null;
				} else {		
					nativeReady = true;
				}
			}	
			
		}
		
		if (bitmapCache == null){
			int maxHeapMb = (int)(maxMemory/(1024*1024));
			if(maxHeapMb >= 48) {
				cacheSize = 32;
			} else if (maxHeapMb >= 32){
				cacheSize = 16;
			} else if (maxHeapMb >= 24){
				cacheSize = 8;
			} else {
				cacheSize = 6;
			}
			if (bitmapCache == null){
				bitmapCache = new JavaBitmapCache();
				bitmapCache.init(cacheSize, tileWidth, tileHeight);
			}
			
		}
	}
	
	public void resetPageViews() {
		synchronized(pageViews) {
			pageViews = new ViewPool(pageCapacity);
		}
	}
	
	/**
	 * @see BitmapCache
	 * @param canvas
	 * @param bitmapId
	 * @param opacity
	 * @param dstX
	 * @param dstY
	 * @param paint
	 */
	public void drawScaledTile(Canvas canvas, int bitmapId, float opacity, int dstX, int dstY, Paint paint){
		synchronized(bitmapCache) {
			bitmapCache.render(canvas, bitmapId, opacity, dstX, dstY, paint);		
		}
	}
	
	/**
	 * @see BitmapCache
	 * @param canvas
	 * @param bitmapId
	 * @param dstX
	 * @param dstY
	 * @param paint
	 */
	public void drawTile(Canvas canvas, int bitmapId, int dstX, int dstY, Paint paint){
		synchronized(bitmapCache) {
			bitmapCache.render(canvas, bitmapId, dstX, dstY, paint);		
		}
	}
		
	public void renderIntersecting(Rect rectToIntersect, PDFPageView page) {
		Object[] tiles = snapshotTiles();
		for (int i=0; i < tiles.length; i++){
			PageTile tile = (PageTile)tiles[i];
			if (tile == null) continue;
			if (tile.getPage() != page.getPage()) continue;
			
			Rect intersection = new Rect(tile.bounds);
			intersection.offset(page.getLeft(), page.getTop());
			
			if (!Rect.intersects(intersection, rectToIntersect)) continue;
		
			scheduleRender(tile, page, true);
		}
		
	}
	
	/**
	 * Remove all tile entries for a document that is about to be released
	 * @param document the document being released
	 */
	public void clearForDocument(PDFDocument document) {
		synchronized(executor) {
			executor.getQueue().clear();
		}
		synchronized (memoryCache) {
			memoryCache.removeDocument(document);			
		}
		synchronized (pageViews){
			pageViews = new ViewPool(pageCapacity);
		}
	}

	/**
	 * Cache a tile bitmap in memory.
	 * @param tile the tile to store
	 */
	public void storeTile(PageTile tile) {
		synchronized (memoryCache) {
			
			memoryCache.addTile(tile);
		}
	}

	/**
	 * Render a tile in a background thread. Call post invalidate at the end.
	 * @param tile the tile to render
	 * @param pageView the page view the tile belongs to
	 */
	public void scheduleRender(PageTile tile, PDFPageView pageView, boolean waitThreadComletion) {
		executor.submit(new PageRenderTask(tile, pageView, this, waitThreadComletion));
	}
	
	/**
	 * Resets the page view pool and renders the cached tiles of the given page again.
	 * 
	 * @param pageView the page to refresh
	 */
	public void refreshPage(PDFPageView pageView) {
		synchronized (pageViews) {
			pageViews = new ViewPool(pageCapacity);
		}
		
		Object[] tiles = snapshotTiles();
		for (int i=0; i < tiles.length; i++) {
			PageTile tile = (PageTile)tiles[i];
			if (tile == null) continue;
			if (tile.getPage() != pageView.getPage()) continue;
			if (pageView == null) continue;
		
			scheduleRender(tile, pageView, true);
		}
		
	}
	
	/** 
	 * Renders the cached tiles of the given page again.
	 *
	 * @param pageView the page to render
	 */
	public void renderPage(PDFPageView pageView) {
		Object[] tiles = snapshotTiles();
		for (int i=0; i < tiles.length; i++) {
			PageTile tile = (PageTile)tiles[i];
			if (tile == null) continue;
			if (tile.getPage() != pageView.getPage()) continue;
									
			scheduleRender(tile, pageView, true);
		}
		
	}
	
	public void renderVisiblePages() {
		Object[] tiles = snapshotTiles();
		for (int i=0; i < tiles.length; i++){
			PageTile tile = (PageTile)tiles[i];
			if (tile == null) continue;
		
			PDFPageView pageView = viewer.getPageManager().getPageView(tile.getPage());
		
			if (pageView != null) {
				scheduleRender(tile, pageView, true);
			}
		}
		

	}
	
	@Override
	public void documentOpened() { }
	
	@Override
	public void documentSaved(String path) { }
	
	public void resetAndRender(){
		synchronized (pageViews){
			pageViews = new ViewPool(pageCapacity);
		}
		Object[] tiles = snapshotTiles();
		for (int i=0; i < tiles.length; i++){
			PageTile tile = (PageTile)tiles[i];
			if (tile == null) continue;
			PDFPageView pageView = viewer.getPageManager().getPageView(tile.getPage());
			if (pageView != null) {
				scheduleRender(tile, pageView, true);
			}
		}
	}

	public Object[] snapshotTiles(){
		Object[] tiles;
		tiles = memoryCache.getTiles();
		return tiles;
	}

	@Override
	public void zoomChanged(float newZoom) {
		executor.getQueue().clear();
	}
	
}
