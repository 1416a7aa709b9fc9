package com.solvalio.android.pdfViewer.actions;

/*
 * Stand-in for com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction.
 */
public class GotoPageRemoteAction extends Action {

	protected String fileName;
	protected int pageNumber;

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
