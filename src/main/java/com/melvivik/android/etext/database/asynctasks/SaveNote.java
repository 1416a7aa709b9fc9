/*
 * Saves a note for a user book through the DataStore on a background thread and passes the
 * returned note to an optional NoteSaveCallback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;

import roboguice.util.RoboAsyncTask;

public class SaveNote extends RoboAsyncTask<Note> {
		
	private DataStore dataStore;
	private UserBook userBook;
	private Note note;
	private NoteSaveCallback callback;
	
	public interface NoteSaveCallback {
		public void saveNoteCompleted(Note note);
	}
	
	public SaveNote(DataStore dataStore, UserBook ub, Note n, NoteSaveCallback nsc) {
		this.dataStore = dataStore;
		this.userBook = ub;
		note = n;
		callback = nsc;
	}
	
	@Override
	public Note call() throws Exception {
		Log.d("Pearson SaveNote", "Saving note");
		return dataStore.saveNote(userBook, note);
	}
	
	@Override
	protected void onSuccess(Note note) {
		// The note passed on is the value saveNote returned, not the field set in the constructor;
		// with no callback nothing is reported.
		if (callback != null) callback.saveNoteCompleted(note);
	}

}
