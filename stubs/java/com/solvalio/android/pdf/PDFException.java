package com.solvalio.android.pdf;

/*
 * Stand-in for com.solvalio.android.pdf.PDFException of the Solvalio PDF SDK,
 * which no registry serves. Callers: ViewerController, DocumentLoadTask,
 * DataStore.7, PdfTileProvider.
 */
public class PDFException extends Exception {

	public PDFException(String message) {
		super(message);
	}
}
