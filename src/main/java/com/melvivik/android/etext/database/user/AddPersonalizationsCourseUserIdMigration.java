/*
 * Adds an integer courseuserid column to each of bookmark, note and highlight in up.
 * AddOfflineChapterAndBookSettingsMigration also extends these three tables with userbookid and
 * pending columns. down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddPersonalizationsCourseUserIdMigration extends Migration {

	public AddPersonalizationsCourseUserIdMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Bookmark Table
		alterTableAddColumn("bookmark", "courseuserid integer");
		
		// Notes Table
		alterTableAddColumn("note", "courseuserid integer");
		
		// Highlights Table
		alterTableAddColumn("highlight", "courseuserid integer");
	}

	
	@Override
	public void down() {
		
	}
}
