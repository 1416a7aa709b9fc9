package com.solvalio.viewer.render;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.util.Vector;

/*
 * Stand-in for com.solvalio.viewer.render.TileMemoryCache of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: PageRenderer, PageRenderTask. It keeps at most the given number
 * of tiles, dropping the oldest.
 */
public class TileMemoryCache {

	private final int size;
	private final Vector<PageTile> tiles = new Vector<PageTile>();

	public TileMemoryCache(int size) {
		this.size = size;
	}

	public synchronized void addTile(PageTile tile) {
		tiles.add(tile);
		while (tiles.size() > size) {
			tiles.remove(0);
		}
	}

	public synchronized Object[] getTiles() {
		return tiles.toArray();
	}

	public synchronized void removeTiles(Vector<Object> remove) {
		tiles.removeAll(remove);
	}

	public synchronized void removeDocument(PDFDocument document) {
		for (int i = tiles.size() - 1; i >= 0; i--) {
			Object page = tiles.get(i).getPage();
			if (page instanceof PDFPage && ((PDFPage) page).getDocument() == document) {
				tiles.remove(i);
			}
		}
	}
}
