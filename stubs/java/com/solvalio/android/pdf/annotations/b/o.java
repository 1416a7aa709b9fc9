package com.solvalio.android.pdf.annotations.b;

import android.graphics.RectF;

import com.solvalio.android.pdfProcess.PDFPage;

/*
 * Stand-in for the SDK's obfuscated form widget annotation class
 * com.solvalio.android.pdf.annotations.b.o of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController (createEditableComponent, documentChanged).
 */
public class o extends b_2 {

	protected RectF rectangle;
	protected PDFPage page;

	public RectF getRectangle() {
		return rectangle;
	}

	public PDFPage getPage() {
		return page;
	}
}
