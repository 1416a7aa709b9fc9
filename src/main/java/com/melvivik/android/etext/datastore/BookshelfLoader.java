/*
 * BookshelfLoader fetches the user's bookshelf from the web service through the base loader's
 * loadInBackground, mirrors it into the local "userbook" table, and serves a title-sorted cursor.
 * saveObject runs in one transaction. It inserts books not yet stored and updates known ones,
 * purging a book's cached data when its last-modified date changed, then deletes stored rows the
 * server no longer returned. Titles of new, republished and removed books collect in three lists
 * that callers read through the getters and reset with the clear methods. The role id of the last
 * book processed is saved to preferences and the data store.
 */
package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonUrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookshelfLoader extends DSCursorLoader {
	/**
	 * Set if bookshelf should include expired books
	 */
	private boolean showExpiredBooks;
	
	/**
	 * Role type id of the last book handled by saveObject; it keeps its old value (0 at first)
	 * when the bookshelf is empty, and saveUserRoleId skips saving while it is 0.
	 */
	private int roleId;
	
	/*
	 * List to store titles of ebooks that were removed since last sync.
	 */
	private List<String> removedBookTitles;
	
	/*
	 * list to store titles of ebooks that were republished since last sync.
	 */
	private List<String> republishedBookTitles;
	
	/*
	 * List to store titles of ebooks that were newly added since last sync. 
	 * Not filled on the first sync.
	 */
	private List<String> newBookTitles;
	

	public BookshelfLoader(PearsonApplication application, Bundle params) {
		super(application, params);
		
		klass = UserBook.UserBookList.class;
		url = "getbookshelf";
		
		// A null bundle gets the same default as a missing key: expired books are shown.
		if (params == null) {
			// in case parameters are not available, defaulting to showing all books
			showExpiredBooks = true;
		}else {
			showExpiredBooks = params.getBoolean("showExpiredBooks", true);
		}
		
		// The lists start empty and only saveObject appends to them. The clear methods replace
		// them, so a list a caller fetched earlier keeps its old contents.
		removedBookTitles = new ArrayList<String>();
		republishedBookTitles = new ArrayList<String>();
		newBookTitles = new ArrayList<String>();
	}

	@Override
	protected SQLiteDatabase getDatabase() {
		// Both getCursor and saveObject work on the user database.
		return dataStore.getUserDatabase();
	}
	
	@Override
	protected XmlDerivedObject performWebService() {
		Log.d(TAG, "Bookshelf called from  performWebService");
		return webService.fetchBookshelf();
	}

	@Override
	protected Cursor getCursor() {
		String table = "userbook";
		String[] columns = new String[] {"_id", "bookid", "bookeditionid", "bookeditionnumber", "title",
				"authorshort", "authorlong", "lastaccessedcourseid", "subscriptionstatus",
				"subscriptionurl", "isdownloadable", "globalbookid", "thumbnailpath", 
				"statusid", "bookserverurl", "expirationdate", "isAssetsDownloadable"};
		
		String selection = null;
		String[] selectionArgs = null;
		Cursor bookshelfCursor = null;
		
		// Hiding expired books excludes rows whose subscriptionstatus is 2. The case-insensitive
		// order puts "apple" before "Banana". The base getCursor returns null when no row matches,
		// and loadInBackground then goes on to a web fetch.
		if (showExpiredBooks) {
			bookshelfCursor = getCursor(table, columns, selection, selectionArgs, "title COLLATE NOCASE");
		} else {
			selection = "subscriptionstatus != ?";
			selectionArgs = new String[] {Integer.toString(2) };
			bookshelfCursor = getCursor(table, columns, selection, selectionArgs, "title COLLATE NOCASE");
		}
		
		return bookshelfCursor;
	}

	@Override
	protected void saveObject(XmlDerivedObject object) {
		Log.d(TAG, "saving bookshelf in the database");
		SQLiteDatabase db = getDatabase();
		List<UserBook> userBooks = null;
		// A null object or a null book list is treated as an empty bookshelf, so every stored row
		// is later found missing and deleted.
		if(object != null){
			UserBook.UserBookList ubList = (UserBook.UserBookList) object;
			userBooks = ubList.getUserBooks();
		}
		if (userBooks == null) {
			userBooks = new ArrayList<UserBook>();
		}
		
		db.beginTransaction();
		// This is a marker for first sync.
		boolean initialSync = false;
		// The table is checked before any change. If it is empty this is the first sync, and
		// inserted books are then not reported as new.
		Cursor c4 = db.query("userbook", new String[] {"_id"}, null, null, null, null, null);
		if(c4.moveToFirst()) {
			initialSync = false;
		} else {
			initialSync = true;
		}
		c4.close();
		
		try {
			Set<Integer> retrievedUserBookIds = new HashSet<Integer>();
			Set<Integer> newUserBookIds = new HashSet<Integer>();
			
			Set<Integer> removedUserBookIds = new HashSet<Integer>();
			String[] cols = new String[] {"_id", "bookeditionid", "lastaccessedcourseid", "lastmodifieddate"};
			for (UserBook book : userBooks) {
				// save the current roleId
				roleId = book.getRoleTypeId();
				// The role id is overwritten for each book, so the last book in the list decides
				// what saveUserRoleId stores.
				PearsonUrl.setRoleId(book.getRoleTypeId());
				
				retrievedUserBookIds.add(book.getUserBookId());
				
				String selection = "_id = ?";
				String[] selectionArgs = new String[] { "" + book.getUserBookId() };
				// check whether the book is already stored locally
				Cursor c2 = db.query("userbook", cols, selection, selectionArgs, null, null, null);
				
				// update
				ContentValues values = new ContentValues();
				
				// metadata fields
				values.put("bookid", book.getBook().getBookId());
				values.put("bookeditionnumber", book.getBook().getBookEditionNumber());
				values.put("globalbookid", book.getBook().getGlobalBookId());
				values.put("version", book.getBook().getVersion());
				values.put("thumbnailpath", book.getBook().getThumbnailArtRelativeURL());
				// have to parse out html for proper sort order
				String bookTitle = Html.fromHtml(book.getBook().getTitle()).toString();
				values.put("title", bookTitle);
				values.put("authorshort", book.getAuthorsString());
				values.put("authorlong", book.getFullAuthorsString());
				values.put("numberofpages", book.getBook().getNumberOfPages());
				values.put("coverarturl", book.getBook().getCoverArtRelativeURL());
				
				// subscription fields
				values.put("subscriptionstatus", book.getSubscriptionStatus());
				values.put("subscriptionurl", book.getSubscriptionUrl());
				values.put("expirationdate", book.getExpirationdate());
				values.put("isAssetsDownloadable", book.isAssetsDownloadable());
				values.put("isexpiringwithinwarningperiod", book.isExpiringWithinWarningPeriod());
				values.put("isdownloadable", book.isDownloadable());
				values.put("numdownloadablechapters", book.getNoOfDownloadbleChapters());
				values.put("lastmodifieddate", book.getBook().getLastModifiedDate());
				values.put("statusid", book.getBook().getStatusId());
				values.put("roletypeid", book.getRoleTypeId());
				values.put("bookserverurl", book.getBookServerUrl());
				
				// userbook fields
				values.put("userbooklastmodifieddate", book.getUserBookLastModifiedDate());
				values.put("userbookscenariolastmodifieddate", book.getUserBookScenarioLastModifiedDate());
				
				// Only the insert path writes bookeditionid and _id, and it sets
				// launchtimefieldsavailable to 0. The update path leaves those columns as they
				// are.
				if(!c2.moveToFirst()) {
					// insert
					values.put("bookeditionid", book.getBook().getBookEditionId());
					values.put("_id", book.getUserBookId());
					values.put("launchtimefieldsavailable", 0);
					db.insert("userbook", null, values);
					
					if (!initialSync) {
						newUserBookIds.add(book.getUserBookId());
						newBookTitles.add(book.getBook().getTitle());
					}
					
				} else {
					
					// clear cached book data if the book-level lastmodifieddate has changed
					String bookLevelLastModifiedDate = c2.getString(c2.getColumnIndex("lastmodifieddate"));
					// The stored date is read as a string and parsed as a long, and a null stored
					// value skips the purge. For example, a stored "1000" against a server value
					// of 2000 purges the book's offline chapters, page cache, links, search
					// history, offline media, PDF pages and annotations, then records its title as
					// republished.
					if(bookLevelLastModifiedDate != null) {
						if(Long.parseLong(bookLevelLastModifiedDate) != book.getBook().getLastModifiedDate()) {
							//  delete offline chapters
							String where = "globalbookid=?";
							String[] whereArgs = new String[1];
							whereArgs[0] = book.getBook().getGlobalBookId();
							db.delete("offlinechapter", where, whereArgs);
							
							// delete cached pages
							where = "bookId=? AND bookEditionId=?";
							whereArgs = new String[] {  Long.toString(book.getBook().getBookId()), Integer.toString((book.getBook().getBookEditionId()))};
							db.delete("pagecache", where, whereArgs);
							
							// delete links entry
							where = "globalbookid = ?";
							whereArgs = new String[1];
							whereArgs[0] = book.getBook().getGlobalBookId();
							db.delete("link", where, whereArgs);
							
							// delete searchhistory
							where = "userbookid = ?";
							whereArgs =  new String[1];
							whereArgs[0] = Integer.toString(book.getUserBookId());
							db.delete("SearchHistory", where, whereArgs);
							
							// delete offlinemedia
							db.delete("offlinemedia", "globalbookid=?", new String[] { book.getBook().getGlobalBookId() });
							dataStore.deleteOfflineMediaForTitle(book.getUserBookId());
							
							// delete cached pdf pages and annotations
							dataStore.deleteCachedPdfPages(book.getUserBookId());
							dataStore.purgeAnnotations(book.getBook().getBookId(), book.getBook().getBookEditionId());
							
							// reset fields extracted during launchtime
							book.getBook().clearLaunchTimeFields();
							dataStore.saveLaunchtimeBookFields(book);
							if(this.application.getCurrentBook() != null) {
								if(this.application.getCurrentBook().getUserBook().getUserBookId() == book.getUserBookId()) {
									this.application.setCurrentBook(null);
								}
							}
							
							republishedBookTitles.add(book.getBook().getTitle());
						}
					}
					
					// The update runs whether or not a purge happened, matched by the same _id
					// selection.
					db.update("userbook", values, selection, selectionArgs);
				}			
				
				c2.close();
			}
			
			// Find out removed bookids
			Cursor c = db.query("userbook", cols, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					if (! retrievedUserBookIds.contains(id)) {
						removedUserBookIds.add(id);
					}
				} while  (c.moveToNext());
			}
			c.close();
			
			// delete all traces of removed userBooks
			for (int removedUserBookId : removedUserBookIds) {
				String selection = "_id=?";
				String[] selectionArgs = new String[] { "" + removedUserBookId };
				
				// Fetch and store book title of the removed book.
				String[] titleProjection = new String[] {"title"};
				// The title is read before the row is deleted so the removal can be reported by
				// name.
				Cursor cursor = db.query("userbook", titleProjection, selection, selectionArgs, null, null, null);
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("title");
					String title = cursor.getString(index);
					removedBookTitles.add(title);
				}
				cursor.close();
				
				db.delete("userbook", selection, selectionArgs);
			}
			
			// saves the role id in preferences and db
			saveUserRoleId();
			
			// The transaction commits only if every step above finished. On an exception, the
			// changes made through db are rolled back, but the title lists and the role id already
			// set on PearsonUrl keep their new values.
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}

	}
	
	/**
	 * Saves the role id in the user's shared preferences and db.
	 */
	private void saveUserRoleId() {
		// A roleId of 0 counts as none. The preferences file is named by the user id, e.g. user 42
		// uses file "42" with key "roletypeid".
		if(roleId != 0) {
			// storing in pref
			SharedPreferences pref = application.getSharedPreferences(Integer.toString(application.getUserId()), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("roletypeid", roleId);
			editor.commit();
			
			dataStore.saveUserRoleId(roleId);
		}
	}
	
	/**
	 * Returns the live list, which later syncs keep appending to until clearRemovedBookTitles
	 * replaces it.
	 */
	public List<String> getRemovedBookTitles() {
		return removedBookTitles;
	}

	public void clearRemovedBookTitles() {
		removedBookTitles = new ArrayList<String>();
	}
	
	public List<String> getRepublishedBookTitles(){
		return republishedBookTitles;
	}
	
	public void clearRepublishedBookTitles() {
		republishedBookTitles = new ArrayList<String>();
	}
	
	public List<String> getNewBookTitles() {
		return newBookTitles;
	}
	
	public void clearNewBookTitles() {
		newBookTitles = new ArrayList<String>();
	}
}
