package com.solvalio.android.pdf;

/*
 * Stand-in for com.solvalio.android.pdf.PDFRenderHints of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.init. The stand-in renders blank pages, so the
 * hint is only kept.
 */
public class PDFRenderHints {

	private static boolean highlightFields;

	public static void setHighlightFields(boolean highlight) {
		highlightFields = highlight;
	}
}
