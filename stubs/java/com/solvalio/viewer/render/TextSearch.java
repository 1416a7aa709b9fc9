package com.solvalio.viewer.render;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.solvalio.viewer.controller.ViewerController;

import java.util.Vector;

/*
 * Stand-in for com.solvalio.viewer.render.TextSearch of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Subclassed by ProgressTextSearch. The stand-in document holds no text, so
 * the search, run on the main thread after search() returns, finds nothing
 * on each page and then shows the no-match message.
 */
public class TextSearch implements DialogInterface.OnCancelListener {

	protected ViewerController mViewer;
	protected String mSearchFor;
	protected SearchListener mListener;
	protected Rect mObscuredArea = new Rect();
	protected Vector<SearchResult> mSearchResults = new Vector<SearchResult>();
	private boolean cancelled;

	public TextSearch(ViewerController viewer, String searchFor, SearchListener listener) {
		mViewer = viewer;
		mSearchFor = searchFor;
		mListener = listener;
	}

	public void search() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				int pages = mViewer.getDocument2() == null ? 0 : mViewer.getDocument2().getPageCount();
				for (int i = 0; i < pages && !cancelled; i++) {
					pageFinishedSearch(new Vector<SearchResult>(), i);
				}
				if (!cancelled && mSearchResults.size() == 0) {
					showNoMatchMessage();
				}
			}
		});
	}

	protected void pageFinishedSearch(Vector<SearchResult> thisPageResults, int pageIndex) {
		mSearchResults.addAll(thisPageResults);
	}

	protected void showNoMatchMessage() {
		ViewerUtils.showMessage(mViewer.getActivity(), "No match for " + mSearchFor);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled = true;
	}
}
