/*
 * Saves a highlight for the active book through the DataStore on a background thread and hands the
 * result to the HighlightSaveCallback declared in this class.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.util.Log;

import roboguice.util.RoboAsyncTask;

public class SaveHighlight extends RoboAsyncTask<Highlight> {
		
	private DataStore dataStore;
	private ActiveBook activeBook;
	private Highlight highlight;
	private HighlightSaveCallback callback;
	
	public interface HighlightSaveCallback {
		public void saveHighlightCompleted(Highlight highlight);
	}
	
	public SaveHighlight(DataStore dataStore, ActiveBook ab, Highlight h, HighlightSaveCallback hsc) {
		this.dataStore = dataStore;
		this.activeBook = ab;
		highlight = h;
		callback = hsc;
	}
	
	@Override
	public Highlight call() throws Exception {
		Log.d("Pearson SaveHighlight", "Saving highlight for printed page number " + highlight.getPageNumber());
		// Sets the active course's course-user id on the highlight before saving, so the saved
		// record carries it; the caller's Highlight object is changed as well.
		highlight.setCourseUserId(activeBook.getActiveCourse().getCourseUserId());
		return dataStore.saveHighlight(highlight, activeBook);
	}
	
	@Override
	protected void onSuccess(Highlight highlight) {		
		callback.saveHighlightCompleted(highlight);
	}

}
