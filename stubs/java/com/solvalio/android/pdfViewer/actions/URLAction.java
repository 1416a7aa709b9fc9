package com.solvalio.android.pdfViewer.actions;

/*
 * Stand-in for com.solvalio.android.pdfViewer.actions.URLAction of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction.
 */
public class URLAction extends Action {

	protected String url;

	public String getURL() {
		return url;
	}
}
