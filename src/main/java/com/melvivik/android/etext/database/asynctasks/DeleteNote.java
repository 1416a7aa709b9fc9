/*
 * Deletes a note of a user book through the DataStore on a background thread and reports the
 * outcome to an optional callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;

import roboguice.util.RoboAsyncTask;

public class DeleteNote extends RoboAsyncTask<Boolean> {

	private DataStore dataStore;
	private Note note;
	private DeleteNoteCallback callback;
	private UserBook userBook;
	
	public DeleteNote(Note n, DataStore ds, UserBook userBook, DeleteNoteCallback dnc) {
		note = n;
		dataStore = ds;
		this.userBook = userBook;
		callback = dnc;
	}
	
	@Override
	public Boolean call() throws Exception {
		return dataStore.deleteNote(userBook, note);
	}
	
	@Override
	protected void onSuccess(Boolean success) throws Exception {		
		// Passes the note when deleteNote returned true and null when it returned false; with no
		// callback nothing is reported.
		if (callback != null) callback.noteDeleted(success ? note : null);
	}

}
