package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;

/*
 * Stand-in for com.solvalio.android.pdfProcess.PDFPage of the Solvalio PDF
 * SDK, which no registry serves. Callers: the app (ActivePage, BookFragment,
 * DataStore.12, PdfTileProvider) and com.solvalio.viewer. A page knows its
 * size and its uncompressed content streams (for TextSearch) as read by
 * PDFDocument; it paints as a blank white page.
 */
public class PDFPage {

	private final PDFDocument document;
	private final int pageIndex;
	private final float width;
	private final float height;
	private final String contents;

	PDFPage(PDFDocument document, int pageIndex, float width, float height, String contents) {
		this.document = document;
		this.pageIndex = pageIndex;
		this.width = width;
		this.height = height;
		this.contents = contents;
	}

	public float getDisplayWidth() {
		return width;
	}

	public float getDisplayHeight() {
		return height;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public String getContents() {
		return contents;
	}

	public void flattenAnnotations(boolean visibleOnly) {
		// The stand-in reads no annotations, so there is nothing to flatten.
	}

	public IPicture getIPicture() throws PDFException {
		return new IPicture(width, height);
	}
}
