/*
 * Loads one book edition's bookmark report: the constructor records the result class, request name
 * and ids, getCursor reads matching rows from the user database, and saveObject writes a parsed
 * bookmark list into that table.
 */
package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;

import java.util.List;

public class BookmarkReportLoader extends DSCursorLoader {

	public BookmarkReportLoader(PearsonApplication application, Bundle params) {
		super(application, params);
		
		klass = Bookmark.BookmarkList.class;
		url = "getbookmarkreport";
		// Bundle.getInt gives 0 for a missing key, so an absent id becomes "0"; ids are kept as
		// strings because they serve as selection arguments and column values.
		this.params.put("bookid", "" + params.getInt("bookid"));
		this.params.put("bookeditionid", "" + params.getInt("bookeditionid"));
	}
	
	
	@Override
	protected SQLiteDatabase getDatabase() {
		return dataStore.getUserDatabase();
	}

	@Override
	protected Cursor getCursor() {
		String[] columns = new String[] {"_id", "pagenumber", "pageorder", "lastmodifieddate"};
		String selection = "bookid = ? AND bookeditionid = ?";
		// Order must match the two placeholders in the selection.
		String[] selectionArgs = new String[] {
				params.get("bookid"),
				params.get("bookeditionid")
		};
		return getCursor("bookmark", columns, selection, selectionArgs);
	}

	@Override
	protected void saveObject(XmlDerivedObject object) {
		Log.d(TAG, "saving bookmarks in the database");
		Bookmark.BookmarkList bookmarks = (Bookmark.BookmarkList) object;
		List<Bookmark> bookmarksList = bookmarks.bookmarks;
		
		String table = "bookmark";
		String bookid = params.get("bookid");
		String bookeditionid = params.get("bookeditionid");
		
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			for(Bookmark rb : bookmarksList) {
				ContentValues values = new ContentValues();
				// Ids come from the loader's parameters, not the bookmark, so rows are tagged with
				// the requested book and edition.
				values.put("bookid", bookid);
				values.put("bookeditionid", bookeditionid);
				values.put("pagenumber", rb.getPageNumber());
				values.put("pageorder", rb.getPageOrder());
				values.put("lastmodifieddate", rb.getLastModifiedDate());
				
				db.insert(table, null, values);
			}
			// If an exception skips this mark, endTransaction rolls back every insert from this
			// call.
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
	}


}
