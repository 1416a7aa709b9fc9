/*
 * Runs a note search through the web service with a map of string parameters and the active book,
 * and returns the matching list to a NotesManagerSearchResult callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.notesmanager.NotesManagerSearchResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.HashMap;

import roboguice.util.RoboAsyncTask;

public class SearchNotes extends RoboAsyncTask<Note.NoteList> {
	private static final String TAG = "Datastore: Search Notes";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private NotesManagerSearchResult.NoteSearchCallback callback;
	private HashMap<String,String> args;
		
	public SearchNotes(PearsonWebService ws, ActiveBook ab,
			HashMap<String, String> intentParamHash, NotesManagerSearchResult.NoteSearchCallback nsc) {
		webService = ws;
		activeBook = ab;
		args = intentParamHash;
		callback = nsc;
	}

	public Note.NoteList call() throws Exception {
		Note.NoteList notes = webService.searchNotes(args, activeBook);
		// A null list is logged as a failed search and still passed to searchCompleted, so the
		// callback must handle null.
		if (notes == null) Log.e(TAG, "Failed to search notes");
		return notes;
	}
	
	@Override
	protected void onSuccess(Note.NoteList notes) throws Exception {
		callback.searchCompleted(notes);
	}
}
