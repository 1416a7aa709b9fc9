package com.solvalio.notes.core;

/*
 * Stand-in for com.solvalio.notes.core.DrawingToolHost of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * Caller: ViewerController.closeDocument.
 */
public interface DrawingToolHost {

	void clearDrawingTool();
}
