package com.solvalio.android.pdf;

/*
 * Stand-in for com.solvalio.android.pdf.DocumentChangeListener of the Solvalio PDF SDK, which no registry serves.
 * Implemented by ViewerController.
 */
public interface DocumentChangeListener {

	void documentChanged(DocumentEvent e);
}
