package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/*
 * Stand-in for com.solvalio.android.pdfViewer.actions.GotoPageAction of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction.
 */
public class GotoPageAction extends Action {

	protected PDFPage page;
	protected int x;
	protected int y;
	protected int zoomMode;
	protected float scale;

	public PDFPage getPage() {
		return page;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public float getScale() {
		return scale;
	}
}
