/*
 * Loads the chapters of one book edition: it fetches them through the web service under the active
 * book's user session, saves them, and reads them back from the author database. The constructor
 * looks up the active book for the bookid, keeps its UserBook and stores both ids as strings.
 * performWebService uses that UserBook for the fetch, saveObject passes the result to the data
 * store's saveChapterList, and getCursor filters the chapter table by the same two ids.
 */
package com.melvivik.android.etext.datastore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;

public class ChapterListLoader extends DSCursorLoader {

	/**
	 * Stays null when no active book matches the bookid, and is then passed as is to both web
	 * service calls.
	 */
	private UserBook userBook;
	public ChapterListLoader(PearsonApplication application, Bundle params) {
		super(application, params);
		klass = Chapter.ChapterList.class;
		url = "getchapters";
		bookServerUrl = params.getString("bookserverurl");
		long bookid = params.getLong("bookid");
		ActiveBook book = dataStore.getActiveBookByBookId(bookid);
		if(book != null) 
			userBook = book.getUserBook();
		// A missing bundle key yields "0", since Bundle getters default to 0.
		this.params.put("bookid", "" + params.getLong("bookid"));
		this.params.put("bookeditionid", "" + params.getInt("bookeditionid"));
		
	}
	
	
	
	@Override
	protected SQLiteDatabase getDatabase() {
		return application.getDataStore().getAuthorDatabase();
	}
	
	@Override
	protected XmlDerivedObject performWebService() {
		// The local session id is loaded for this user book before the fetch, which uses the same
		// user book and parameter map.
		webService.loadLocalSessionId(userBook); 
		return webService.fetchWhatever(klass, url, userBook, params);
	}

	@Override
	protected Cursor getCursor() {
		String table = "chapter";
		// Cursor column positions follow this order, e.g. name at index 1 and endpageorder at
		// index 4.
		String[] columns = new String[] {"_id", "name", "_numberofpages", "startpageorder", "endpageorder","mediasize","pagepdfsize"};
		String selection = "bookid = ? AND bookeditionid = ?";
		String[] selectionArgs = new String[] {
				params.get("bookid"),
				params.get("bookeditionid")
		};
		return getCursor(table, columns, selection, selectionArgs);
	}


	@Override
	protected void saveObject(XmlDerivedObject object) {
		Log.d(TAG, "saving chapters in the database");
		Chapter.ChapterList chapters = (Chapter.ChapterList) object;
		// Passing the same id strings used by getCursor lets saved rows match its filter.
		dataStore.saveChapterList(chapters, params.get("bookid"), params.get("bookeditionid"));
	}

}
