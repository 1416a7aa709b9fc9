package com.melvivik.android.etext.datastore;

import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.HashMap;
import java.util.Map;

/**
 * Base loader that serves rows from the local database and refreshes them from the web service
 * when the cache is stale. Subclasses supply the database, the query and the save step.
 */
public abstract class DSCursorLoader extends CursorLoader {

	
	public static final String TAG = "DSLoader";
	/** The time duration, in milliseconds, in which refresh logic will not apply **/
	private static final long CACHE_TIMEOUT = 60000;
	
	public static final int BOOKSHELF = 1;
	public static final int CHAPTERS = 2;
	public static final int LAUNCH_BOOK = 3;
	
	
	
	Map<String, String> params;
	Class<? extends XmlDerivedObject> klass;
	PearsonWebService webService;
	XmlDerivedObject cachedObject;
	/**
	 * Starts at 0, so the first load always counts as stale.
	 */
	long lastFetch;
	String url;
	String bookServerUrl;
	DataStore dataStore;
	PearsonApplication application;
	
	/**
	 * Unknown ids, including LAUNCH_BOOK, return null.
	 */
	public static CursorLoader createCursorLoader(int loaderId,
			PearsonApplication pearsonApp, Bundle params) {
		DSCursorLoader loader = null;
		
		switch(loaderId) {
		case DSCursorLoader.BOOKSHELF:
			loader = new BookshelfLoader(pearsonApp, params);
			break;
		case CHAPTERS: 
			loader = new ChapterListLoader(pearsonApp, params);
			break;
		}
		return loader;
	
	}
	
	
	public DSCursorLoader(PearsonApplication application, Bundle params) {
		super(application);
		this.application = application;
		this.dataStore = application.getDataStore();
		this.params = new HashMap<String, String>();
		this.lastFetch = 0;
		
		
	}


	/**
	 * Tries to load an object from local cache, if one is available and recent.
	 * If cache is irrelevant, the web service is called.  In either cache condition, 
	 * a complete Cursor object is then fetched and returned.
	 */
	@Override
	public Cursor loadInBackground() {
		// if cursor is still valid then return the same otherwise perform web service
		Cursor c = null;
		
		/* if cache is fresh and not null, return cursor */
		if(dataStore.isOffline() || !isRefreshNeeded()) {
			// Local rows are used when offline or fresh. If there are no rows, getCursor returns
			// null and the code falls through.
			c = getCursor();
			if(c != null) {
				Log.d(TAG, "found in cache, current or in offline mode");
				return c;
			}
		}
		
		webService = application.getWebService();
		// Without a logged-in user nothing is loaded, even when offline.
		if (webService == null 
				|| webService.getCurrentSession() == null 
				|| webService.getCurrentSession().getUser() == null) {
			return null;
		}
		
		Log.d(TAG, "not found in cache or not current");
		
		// otherwise fetch object from the web service, save the data locally, and extract the cursor
		if (! dataStore.isOffline()) {			
			XmlDerivedObject object = performWebService();
			// The result is stored even when it is null, so isLastResultNull reports a failed
			// fetch.
			cachedObject = object;
			if (object != null) {
				// Only a successful fetch restarts the timeout, so a failed fetch is retried on
				// the next load.
				lastFetch = System.currentTimeMillis();
				saveObject(object);
			}
		}
		c = getCursor();
		return c;
	}

	@Override
	protected void onReset() {
		super.onReset();
	}

	
	public boolean isLastResultNull() {
		return cachedObject == null;
	}
	
	protected XmlDerivedObject performWebService(){
		return webService.fetchWhatever(klass, url, null, params);
	}
	
	protected boolean isRefreshNeeded() {
		long time = System.currentTimeMillis();
		// For example, a fetch at t followed by a load at t+59999 uses the cache, while a load at
		// t+60000 refreshes.
		return (time - lastFetch) >= CACHE_TIMEOUT;
	}
	
	protected abstract SQLiteDatabase getDatabase();

	protected abstract Cursor getCursor();
	/**
	 * Queries the given table of the loader's database.  Will return null if
	 * the result contains no data.
	 */
	protected Cursor getCursor(String table, String[] fields, String where, String[] whereArgs) {
		return getCursor(table, fields, where, whereArgs, null);
	}
	protected Cursor getCursor(String table, String[] fields, String where, String[] whereArgs, String orderBy) {
		
		Cursor cursor = null;
		SQLiteDatabase db = getDatabase();
		
		if (table != null && db != null && db.isOpen()) {
			Cursor c = db.query(table, fields, where, whereArgs, null, null, orderBy);
			// An empty result is closed and reported as null rather than as an empty cursor.
			if (c.moveToFirst()) {
				cursor = c;
			} else {
				c.close();
			}
		}
		return cursor;
	}
	
	
	protected abstract void saveObject(XmlDerivedObject object);
}
