/*
 * Downloads the notes report for the active book and stores it in the DataStore under the book,
 * edition and course ids. onSuccess then attaches it to the ActiveBook and hands it to the
 * callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import roboguice.util.RoboAsyncTask;

public class FetchNotesReport extends RoboAsyncTask<Note.NoteList> {

	private static final String TAG = "DataStore: Fetch Note Report";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private DataStore dataStore;
	private NotesReportCallback callback;
	
	public FetchNotesReport(PearsonWebService ws, ActiveBook ab, DataStore ds, NotesReportCallback nrc) {
		webService = ws;
		activeBook = ab;
		dataStore = ds;
		callback = nrc;
	}
	
	@Override
	public Note.NoteList call() throws Exception {
		Note.NoteList notesReport = webService.fetchNotesReport(activeBook);
        
        // The book id and edition id come from the user book's book, and the course id from the
        // active course; together they are the keys the report is saved under.
        DataStoreBook book = activeBook.getUserBook().getBook();
        long bookId = book.getBookId();
        int bookEditionId = book.getBookEditionId();
        int courseId = activeBook.getActiveCourse().getCourseId();
        dataStore.saveNotesReport(notesReport, bookId, bookEditionId, courseId);
		if (notesReport == null) Log.e(TAG, "NoteReport fetch failed, or there are no notes in this title");
		
		return notesReport;
	}
	
	@Override
	protected void onSuccess(Note.NoteList notesReport) throws Exception {
		super.onSuccess(notesReport);

		// The ActiveBook is updated before the callback runs, so the callback can read the report
		// from it; a null report is stored there too.
		activeBook.setNotesReport(notesReport);

		callback.notesReportFetchCompleted(notesReport);
	}

}
