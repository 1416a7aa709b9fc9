package com.solvalio.android.pdfViewer.actions;

/*
 * Stand-in for com.solvalio.android.pdfViewer.actions.LaunchAction of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction.
 */
public class LaunchAction extends Action {

	protected String fileName;

	public String getFileName() {
		return fileName;
	}
}
