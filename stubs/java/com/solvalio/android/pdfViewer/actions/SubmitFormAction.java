package com.solvalio.android.pdfViewer.actions;

/*
 * Stand-in for com.solvalio.android.pdfViewer.actions.SubmitFormAction of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction.
 */
public class SubmitFormAction extends Action {
}
