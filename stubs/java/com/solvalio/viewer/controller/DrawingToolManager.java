package com.solvalio.viewer.controller;

import android.view.MotionEvent;
import android.view.View;

import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;

/*
 * Stand-in for com.solvalio.viewer.controller.DrawingToolManager of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: ViewerController, ContinuousPageLayout (as the touch listener of
 * the viewer and its pages). It keeps the current tool; it draws nothing and
 * lets every touch through.
 */
public class DrawingToolManager implements View.OnTouchListener {

	private final ViewerController controller;
	private AnnotDrawingTool currentTool;
	private boolean active;

	public DrawingToolManager(ViewerController controller) {
		this.controller = controller;
	}

	public void setDrawingTool(AnnotDrawingTool tool) {
		currentTool = tool;
	}

	public AnnotDrawingTool getCurrentDrawingTool() {
		return currentTool;
	}

	public void clearDrawingTool() {
		currentTool = null;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
