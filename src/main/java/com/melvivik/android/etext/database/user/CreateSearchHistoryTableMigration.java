/*
 * Creates the SearchHistory table in up, named by the TABLE_SEARCHHISTORY constant, with an
 * integer userbookid and a SearchHistoryXml text column. Nothing stops several rows from sharing
 * one userbookid. down is empty, so the table stays.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class CreateSearchHistoryTableMigration extends Migration {
	
	/***
	 * Search History table.
	 */
	private static final String TABLE_SEARCHHISTORY = "SearchHistory";
			
	public CreateSearchHistoryTableMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// SearchHistory table.
		createTable(TABLE_SEARCHHISTORY, 
			new String[]{ 
					"_id integer primary key autoincrement", 
					"userbookid integer", 
					"SearchHistoryXml text"
    });
	}

	
	@Override
	public void down() {
	}
}
