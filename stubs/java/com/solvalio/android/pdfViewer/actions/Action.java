package com.solvalio.android.pdfViewer.actions;

/*
 * Stand-in for com.solvalio.android.pdfViewer.actions.Action of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction. The stand-in document reads no
 * links or actions.
 */
public abstract class Action {
}
