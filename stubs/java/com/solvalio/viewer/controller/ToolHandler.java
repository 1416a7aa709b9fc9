package com.solvalio.viewer.controller;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.viewer.listeners.DocumentListener;

/*
 * Stand-in for com.solvalio.viewer.controller.ToolHandler of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: ViewerController (clearDoc, clearToolSelection,
 * beforeDocumentLoad, getToolbar().getIbZoomIn()/getIbZoomOut()) and
 * PageLayout (getTvPages(), the "page N of M" label).
 */
public class ToolHandler implements DocumentListener {

	/**
	 * The viewer's toolbar with its zoom buttons.
	 */
	public static class Toolbar extends LinearLayout {

		private final ImageButton ibZoomIn;
		private final ImageButton ibZoomOut;

		public Toolbar(Context context) {
			super(context);
			ibZoomIn = new ImageButton(context);
			ibZoomOut = new ImageButton(context);
			addView(ibZoomIn);
			addView(ibZoomOut);
		}

		public ImageButton getIbZoomIn() {
			return ibZoomIn;
		}

		public ImageButton getIbZoomOut() {
			return ibZoomOut;
		}
	}

	private final ViewerController controller;
	private final Toolbar toolbar;
	private final TextView tvPages;

	public ToolHandler(ViewerController controller) {
		this.controller = controller;
		toolbar = new Toolbar(controller.getActivity());
		tvPages = new TextView(controller.getActivity());
		toolbar.addView(tvPages);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public TextView getTvPages() {
		return tvPages;
	}

	public void clearDoc() {
		tvPages.setText("");
	}

	public void clearToolSelection() {
		// The stand-in toolbar has no tools to select.
	}

	public void beforeDocumentLoad() {
		// Nothing to do before a load: the stand-in toolbar keeps no state.
	}

	@Override
	public void documentOpened() {
	}

	@Override
	public void documentSaved(String path) {
	}

	@Override
	public void zoomChanged(float zoom) {
	}
}
