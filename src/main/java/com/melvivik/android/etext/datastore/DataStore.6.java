package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.DocumentDownloadCompletion;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.search.SearchControllerFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Singleton
public class DataStore {

	private PearsonApplication application;

	private SQLiteDatabase authorDatabase;
	private SQLiteDatabase userDatabase;
	private SQLiteDatabase userAuthDatabase;

	private static class DocumentFetchResult {

		public BitmapDrawable drawable;
		public String path;

	}

	private Basket.BasketCollection loadBaskets(long bookId, int bookEditionId, String language, long id, int courseId){
		String baskWhereClause = "bookid = ? AND bookeditionid = ?";
		ArrayList<String> baskWhereArgs = new ArrayList<String>();
        baskWhereArgs.add(bookId + "");
        baskWhereArgs.add(bookEditionId + "");
		if (!TextUtils.isEmpty(language)) {
			baskWhereClause += " AND language = ?";
			baskWhereArgs.add(language + "");
		}
		baskWhereClause += " AND courseid = ?";
		baskWhereArgs.add(courseId + "");
		if (id != 0) {
			baskWhereClause += " AND basketid = ?";
			baskWhereArgs.add(id + "");
		}

		Basket.BasketCollection retval = null;

		String basketSql = baskWhereClause;
		String[] args = new String[baskWhereArgs.size()];
		for (int i = 0; i < baskWhereArgs.size(); i++) {
			args[i] = baskWhereArgs.get(i);
		}

		Cursor c = userDatabase.query("basket", null, basketSql, args, null, null, null);

		if(c.moveToFirst()){
			retval = new Basket.BasketCollection();
			retval.setBaskets(new ArrayList<Basket>());
			do {
				Basket b = new Basket();
				b.setEntries(new ArrayList<BasketEntry>());
				b.setId(c.getLong(c.getColumnIndex("basketid")));
				b.setType(c.getInt(c.getColumnIndex("type")));
				if ((id != 0 && b.getId() == id) || (id == 0 && (b.getType() == 1 || (b.getType() == 2 && !isOffline())))) {
					b.setCustom(c.getString(c.getColumnIndex("custom")));
					b.setIpad(c.getString(c.getColumnIndex("ipad")));
					b.setLanguage(c.getString(c.getColumnIndex("language")));
					b.setName(c.getString(c.getColumnIndex("name")));
					b.setOrder(c.getInt(c.getColumnIndex("pageorder")));
					b.setRoleTypeId(c.getInt(c.getColumnIndex("roletypeid")));

					String basCourseSql = basketSql;
					String[] entryArgs = args;
					if (id == 0) {
						// Restrict the entries to the basket of this row
						basCourseSql = basketSql + " AND basketid=?";
						entryArgs = new String[args.length + 1];
						for (int i = 0; i < args.length; i++) {
							entryArgs[i] = args[i];
						}
						entryArgs[entryArgs.length - 1] = Long.toString(b.getId());
					}

					Cursor c2 = userDatabase.query("basketentry", null, basCourseSql, entryArgs, null, null, null);
					if (c2.moveToFirst()) {
						HashMap<Integer, BasketEntry> entries = new HashMap<Integer, BasketEntry>();
						do {
							BasketEntry be = new BasketEntry();
							be.setId(c2.getInt(c2.getColumnIndex("basketentryid")));
							be.setParentBasketId(c2.getLong(c2.getColumnIndex("basketid")));
							be.setParentBasketEntryId(c2.getInt(c2.getColumnIndex("parentbasketentryid")));
							be.setChildIndex(c2.getInt(c2.getColumnIndex("childindex")));
							be.setGuid(c2.getString(c2.getColumnIndex("guid")));
							be.setIpad(c2.getString(c2.getColumnIndex("ipad")));
							be.setLevel(c2.getInt(c2.getColumnIndex("level")));
							be.setName(c2.getString(c2.getColumnIndex("name")));
							be.setRoleTypeId(c2.getInt(c2.getColumnIndex("roletypeid")));
							be.setType(c2.getInt(c2.getColumnIndex("type")));
							// The link always has type 5 and points to the printed page number
							BasketEntry.Link link = new BasketEntry.Link();
							link.setType(5);
							link.setValue(c2.getString(c2.getColumnIndex("printedpagenumber")));
							be.setLink(link);
							entries.put(be.getId(), be);
						} while (c2.moveToNext());

						for (BasketEntry be : entries.values()) {
							if (be.getParentBasketEntryId() == 0) {
								b.getEntries().add(be);
							} else if (be.getParentBasketEntryId() != 0) {
								BasketEntry parent = entries.get(be.getParentBasketEntryId());
								if (parent != null) {
									if (parent.getChildren() == null) parent.setChildren(new ArrayList<BasketEntry>());
									parent.getChildren().add(be);
								}
							} else {
								Log.e("Pearson DataStore", "BasketEntry had no parent....wait what??");
							}
						}

						sortBasketEntries(b.getEntries());

						retval.getBaskets().add(b);
					}

					c2.close();
				}

			} while (c.moveToNext());
		}
		c.close();

		return retval;

	}

	private void sortBasketEntries(List<BasketEntry> list) {
		// Sort by child index, then sort the children of each entry the same way
		Collections.sort(list, new Comparator<BasketEntry>() {
			@Override
			public int compare(BasketEntry be1, BasketEntry be2) {
				return be1.getChildIndex() < be2.getChildIndex() ? -1 : be1.getChildIndex() > be2.getChildIndex() ? 1 : 0;
			}
		});

		for (BasketEntry be : list) {
			if (be.getChildren() != null) sortBasketEntries(be.getChildren());
		}
	}

	public void getSearchTextResults(String searchTerm, SearchControllerFragment.SearchTextResultCallback callback) {
		if (searchTerm != null && callback != null) {
			SearchTextResult.SearchTextResultList alreadySearchedResult = null;
			List<SearchTextResult.SearchTextResultList> history = application.getCurrentBook().getSearchTextHistory();
			for (int i = 0; i < history.size(); i++) {
				if (history.get(i).getSearchTerm().equalsIgnoreCase(searchTerm)) {
					// Add this search to the top of the stack
					application.getCurrentBook().moveSearchTextResultToFront(i);
					alreadySearchedResult = application.getCurrentBook().getSearchTextHistory().get(0);
					break;
				}
			}

			if (alreadySearchedResult == null) {
				// The search hasn't been done yet. Load it
				FetchSearchTextResultsProcess process = new FetchSearchTextResultsProcess(callback, searchTerm);
				process.execute();
			} else {
				callback.searchCompleted(alreadySearchedResult);
			}
		}
	}

	/**
	 * Clean up the "protected_assets" directory of the app's data directory.  Note this method will only
	 * remove files in the specified directory, not in subdirectories.
	 */
	public void cleanUpProtectedAssets() {
		
		String assetDirectoryName = "protected_assets";
		int flags = Context.MODE_PRIVATE;
		
		File protectedAssetsDirectory = application.getDir(assetDirectoryName, flags);
		File[] protectedAssetFiles = protectedAssetsDirectory.listFiles();
		if (protectedAssetFiles != null) {
			for(File assetFile : protectedAssetFiles) {
				boolean result = assetFile.delete();
				if(result == true) {
					Log.d("Pearson DataStore", "Clean up: deleted file " + assetFile.getName());
				} else {
					Log.d("Pearson DataStore", "Clean up: could not delete file " + assetFile.getName());
				}
			}
		}
		
	}
	
	public AsyncTask<String, Void, DocumentFetchResult> downloadDocumentAtUrl(String url, DocumentDownloadCompletion callbackInterface) {
		
		final boolean isProtectedAssetFormat = false;
		
		FetchDocumentProcess downloader = new FetchDocumentProcess(callbackInterface, isProtectedAssetFormat);
		downloader.execute(url);
		
		return downloader;
	}
	
	public AsyncTask<String, Void, DocumentFetchResult> downloadProtectedAssetAtUrl(String url, DocumentDownloadCompletion callbackInterface) {
		
		final boolean isProtectedAssetFormat = true;
		
		FetchDocumentProcess downloader = new FetchDocumentProcess(callbackInterface, isProtectedAssetFormat);
		downloader.execute(url, "");
		
		return downloader;
	}
	
     public void checkBookAvailability(long bookId, BookMoreInfoCallback callback) {
          new CheckBookAvailablityTask(bookId, callback).execute();
     }

     public void getBookInfo(long guid, int bookEditionId, BookMoreInfoCallback callback) {
          FetchBookInfo call = new FetchBookInfo(guid, bookEditionId, callback);
          call.execute();
     }

	public void updateBookEditionId(long guid, int oldEdId, int newEdId) {
		userDatabase.beginTransaction();
		try {
			String whereArgs[] = {Long.toString(guid), Integer.toString(oldEdId) };
			ContentValues values = new ContentValues();
			values.put("bookeditionid", newEdId);
			ContentValues pageCacheValues = new ContentValues();
			pageCacheValues.put("bookEditionId", newEdId);
			userDatabase.update("userbook", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("note", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("highlight", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("bookmark", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("pagecache", pageCacheValues, "bookId = ? AND bookEditionId = ?", whereArgs);
			userDatabase.update("basket", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("basketentry", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("course", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("offlinechapter", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		authorDatabase.beginTransaction();
		try {
			String whereArgs[] = {Long.toString(guid), Integer.toString(oldEdId) };
			ContentValues values = new ContentValues();
			values.put("bookeditionid", newEdId);
			authorDatabase.update("page", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			authorDatabase.update("chapter", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			authorDatabase.setTransactionSuccessful();
		}finally {
			authorDatabase.endTransaction();
		}
	}

	public void updateBookTableWithBookServerInfo(UserBook oldUserBook, UserBook userBook) {
		String table = "userbook";
		String whereClause = "_id = ?";
		String[] whereArgs = { Integer.toString(oldUserBook.getUserBookId()) };
		Cursor c = userDatabase.query(table,null,whereClause,whereArgs,null,null,null);
		if(c.moveToFirst()){
			int index = c.getColumnIndex("lastaccessedcourseid");
			if(c.isNull(index) || c.getInt(index) == 0){
				ContentValues values = new ContentValues();
				values.put("lastaccessedcourseid", userBook.getLastAccessedCourseId());
				userDatabase.update(table, values, whereClause, whereArgs);
			}
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("bookserveruserbookid", userBook.getUserBookId());
		userDatabase.update(table, values, whereClause, whereArgs);
	}

	public void updateUserBookId(long guid, int oldUserBookId, int userBookId) {
		userDatabase.beginTransaction();
		try {
			String whereArgs[] = {Long.toString(guid), Integer.toString(oldUserBookId) };
			ContentValues values = new ContentValues();
			values.put("userbookid", userBookId);
			userDatabase.update("bookmark", values, "bookid = ? AND userbookid = ?", whereArgs);
			userDatabase.update("note", values, "bookid = ? AND userbookid = ?", whereArgs);
			userDatabase.update("highlight", values, "bookid = ? AND userbookid = ?", whereArgs);
			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}
	}

	public final String getString(int id) {
		return application.getString(id);
	}

	public final String getString(int id, Object[] args) {
		return application.getString(id, args);
	}

	public int getNextPageToLoad(ActiveBook activeBook, int currentPage){

		final int ALL_PAGES_REQUESTED = 0;
		int nextPage = ALL_PAGES_REQUESTED;

		boolean firstPageAlreadyRequested = activeBook.getPagesRequested().contains(currentPage);
		Log.d("Pearson DataStore", " page1AlreadyRequested " + firstPageAlreadyRequested );

		boolean secondPageAlreadyRequested = activeBook.getPagesRequested().contains(currentPage+1);
		Log.d("Pearson DataStore", " page2AlreadyRequested " + secondPageAlreadyRequested );

		// Neither page has been requested yet; return the current page.
		if(!firstPageAlreadyRequested && !secondPageAlreadyRequested){
			nextPage = currentPage;

		} else if(firstPageAlreadyRequested && !secondPageAlreadyRequested){
			// First page requested, second has not been requested; return the second page so we can read ahead
			nextPage = currentPage + 1;

		}
		// Both pages requested: 0 is returned

		return nextPage;

	}

	public void purgeAnnotations(long bookInfoId, int bookEditionId) {
		purgeCourseAnnotations(bookInfoId, bookEditionId, 0, false);
	}

	public boolean isRenewLoginRequired() {
		Date threshold = new Date();
		threshold.setDate(threshold.getDate() - 1);

		String userId = Integer.toString(application.getUserId());
		String whereClause = "userid = ?";
		String[] whereArgs = { userId };
		Cursor cursor = userAuthDatabase.query("users", null, whereClause, whereArgs, null, null, null);
		String dateString = "";
		if (cursor.moveToFirst()) {
			dateString = getString(cursor, "lastlogindate");
		}
		cursor.close();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		Date lastDate = new Date();
		try {
			if((!"".equals(dateString) && !(dateString == null))) {
				lastDate = formatter.parse(dateString);
			}
		} catch (ParseException e) {
			Log.e("Pearson DataStore", "Exception during last login date check.", e);
			return false;
		}
		
		return lastDate.before(threshold);
	}

	private void purgeCourseAnnotations(long bookInfoId, int bookEditionId, int courseId) {
		purgeCourseAnnotations(bookInfoId, bookEditionId, courseId, true);
	}

	private void purgeCourseAnnotations(long bookInfoId, int bookEditionId, int courseId, boolean flagCourseId) {
		String whereArgs[] = {Long.toString(bookInfoId), Integer.toString(bookEditionId) };

		userDatabase.beginTransaction();
		try {
			String courseNoteStr = "";
			String courseHighStr = "";
			String courseBookStr = "";

			if (flagCourseId) {
				courseNoteStr = " AND courseid=?";
				courseHighStr = " AND coursid=?";
				courseBookStr = " AND courseid=?";
				String[] newArgs = new String[3];
				newArgs[0] = Long.toString(bookInfoId);
				newArgs[1] = Integer.toString(bookEditionId);
				newArgs[2] = Integer.toString(courseId);
				whereArgs = newArgs;
			}

			userDatabase.delete("note", "bookid = ? AND bookeditionid = ?" + courseNoteStr, whereArgs);
			userDatabase.delete("highlight", "bookid = ? AND bookeditionid = ?" + courseHighStr, whereArgs);
			userDatabase.delete("bookmark", "bookid = ? AND bookeditionid = ?" + courseBookStr, whereArgs);
			String link = "globalbookid = ?";
			userDatabase.delete("link", link, new String[] { Long.toString(bookInfoId) });

			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		String flow = "bookid=?";
		authorDatabase.delete("flow", flow, new String[] { Long.toString(bookInfoId) });

		String block = "bookid=?";
		authorDatabase.delete("block", block, new String[] { Long.toString(bookInfoId) });

		String word = "bookid=?";
		authorDatabase.delete("word", word, new String[] { Long.toString(bookInfoId) });
	}

	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber) {

		Page page = null;

		if (application.getCurrentBook() == null) {
			page = null;
		} else {
			ActiveBook activeBook = application.getCurrentBook();
			long guid = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			page = cachedPageForAbsolutePageNumber(absolutePageNumber, guid, bookEditionId, courseId);
		}

		return page;
	}

	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber, long guid, int bookEditionId, int courseId) {
		String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND absolutePageNumber=?";
		String[] whereArgs = { Long.toString(guid), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(absolutePageNumber) };

		return getCachedPage(whereClause, whereArgs);

	}

	private Page cachedPageForPrintedPageNumber(String printedPageNumber) {

		Page page = null;

		if (application.getCurrentBook() == null) {
			page = null;
		} else {
			ActiveBook activeBook = application.getCurrentBook();
			long guid = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			page = cachedPageForPrintedPageNumber(printedPageNumber, guid, bookEditionId, courseId);

		}

		return page;
	}

	private Page cachedPageForPrintedPageNumber(String printedPageNumber, long guid, int bookEditionId, int courseId) {
		String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND printedPageNumber LIKE ?";
		String[] whereArgs = { Long.toString(guid), Integer.toString(bookEditionId), Integer.toString(courseId), printedPageNumber };

		return getCachedPage(whereClause, whereArgs);

	}

	protected Page getCachedPage(String whereClause, String[] whereArgs) {
		Page page = null;
		Cursor cursor = userDatabase.query("pagecache", null, whereClause, whereArgs, null, null, null);
		if (cursor.moveToFirst()) {
			page = new Page();
			page.setPageId(getInt(cursor,"pageId"));
			page.setBookId(getLong(cursor, "bookId"));
			page.setBookEditionId(getInt(cursor,"bookEditionId"));
			page.setChapterId(getInt(cursor, "chapterId"));
			page.setChapterName(getString(cursor,"chapterName"));
			page.setAbsolutePageNumber(getInt(cursor, "absolutePageNumber"));
			page.setPrintedPageNumber(getString(cursor, "printedPageNumber"));
			page.setLogicalPageNumber(getString(cursor, "logicalPageNumber"));
			page.setThumbnailPath(getString(cursor, "thumbnailPath"));
			page.setPdfPath(getString(cursor,"pdfPath"));
			page.setBookmark(getInt(cursor,"isBookmark") == 1);
			page.setHasAudio(Boolean.parseBoolean(getString(cursor, "hasAudio")));
		}

		cursor.close();
		return page;
	}

	/**
	 * @return returns an array in which the first position has the stored
	 *         username, and the second position has the password, decrypted
	 *         for Rumba users that are not Power Rumba users.
	 **/
	public String[] getUserCredentials() {
		SharedPreferences sharedPref = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String password = sharedPref.getString("password", "");

		if (application.isRumba() && !application.isPowerRumba()) password = decryptIt(sharedPref.getString("password", ""));

		String[] credentials = new String[2];
		credentials[0] = username;
		credentials[1] = password;

		return credentials;
	}
	
}
