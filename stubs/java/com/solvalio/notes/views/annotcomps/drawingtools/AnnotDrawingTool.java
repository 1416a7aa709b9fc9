package com.solvalio.notes.views.annotcomps.drawingtools;

/*
 * Stand-in for com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool
 * of the Solvalio notes (annotation editing) library that goes with the PDF SDK, which no registry serves.
 * ViewerController and DrawingToolManager only hand it around.
 */
public interface AnnotDrawingTool {
}
