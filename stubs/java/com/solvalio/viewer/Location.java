package com.solvalio.viewer;

/*
 * Stand-in for com.solvalio.viewer.Location of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController.updateFitZoom. The stand-in viewer keeps its
 * toolbar at the TOP.
 */
public enum Location {
	LEFT, TOP
}
