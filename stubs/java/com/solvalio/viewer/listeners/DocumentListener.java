package com.solvalio.viewer.listeners;

/*
 * Stand-in for com.solvalio.viewer.listeners.DocumentListener of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Implemented by ViewerController, PageLayout, PageRenderer and ToolHandler.
 */
public interface DocumentListener {

	void documentOpened();

	void documentSaved(String path);

	void zoomChanged(float zoom);
}
