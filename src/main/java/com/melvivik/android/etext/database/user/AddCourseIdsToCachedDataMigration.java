/*
 * Adds integer courseid columns to bookmark and pagecache, and one named coursid to highlight, so
 * code reading highlight must use that spelling. pagecache needs AddPageCacheMigration first; down
 * does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseIdsToCachedDataMigration extends Migration {

	public AddCourseIdsToCachedDataMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("bookmark", "courseid integer");
		alterTableAddColumn("highlight", "coursid integer");
		alterTableAddColumn("pagecache", "courseid integer");
	}

	
	@Override
	public void down() {
		// Not Implemented
	}
}
