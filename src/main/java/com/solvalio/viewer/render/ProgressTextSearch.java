package com.solvalio.viewer.render;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.android.resources.StringResources;
import com.solvalio.viewer.controller.ViewerController;

import java.util.Vector;

/**
 * Subclass of TextSearch that displays a progress dialog while searching for the text
 */
public class ProgressTextSearch extends TextSearch {
	
	protected ProgressDialog mDialog;

	/**
	 * Constructs a ProgressTextSearch
	 * @param viewer viewer context on which to search
	 * @param searchFor text to find
	 * @param listener listener for when the search completes
	 * @param obscured view obscuring part of the viewer content
	 */
	public ProgressTextSearch(ViewerController viewer, String searchFor, SearchListener listener, View obscured) {
		super(viewer, searchFor, listener);
		
		if (obscured != null) ((LinearLayout)obscured).getHitRect(mObscuredArea);
	}
	
	/**
	 * Called when a page has finished searching; dismisses the progress dialog
	 * once a match has been found.
	 * @see com.solvalio.viewer.render.TextSearch#pageFinishedSearch(java.util.Vector, int)
	 */
	@Override
	protected void pageFinishedSearch(Vector<SearchResult> thisPageResults, int pageIndex) {
		super.pageFinishedSearch(thisPageResults, pageIndex);
		
		if (mSearchResults.size() != 0) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}
	
	/**
	 * Begins searching for the text and shows the progress dialog
	 * @see com.solvalio.viewer.render.TextSearch#search()
	 */
	@Override
	public void search() {
		super.search();
		
		mDialog = new ProgressDialog(mViewer.getActivity());
		mDialog.setOnCancelListener(this);
		mDialog.setMessage(StringResources.getString("searching"));
		mDialog.show();
	}

	/**
	 * Called to present the no match message to the user and dismisses the progress indicator
	 * @see com.solvalio.viewer.render.TextSearch#showNoMatchMessage()
	 */
	@Override
	protected void showNoMatchMessage() {
		super.showNoMatchMessage();
		
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
