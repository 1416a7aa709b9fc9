/*
 * Adds enableaudio and highlightcolor to userbook, creates the offlinechapter table with a start
 * and end pageorder range and an offlinestatus, and then adds the same three integer columns,
 * userbookid, pendingid and pendingstate, to highlight, note and bookmark. Those three tables and
 * userbook come from CreateUserBookTableMigration, which must have run first.
 * CreateOfflineMediaTableMigration later adds globalbookid to offlinechapter, so it depends on
 * this migration. down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddOfflineChapterAndBookSettingsMigration extends Migration {

	public AddOfflineChapterAndBookSettingsMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Book Settings
		alterTableAddColumn("userbook", "enableaudio integer");
		alterTableAddColumn("userbook", "highlightcolor text");
		
		// Create the offline chapter table
		createTable("offlinechapter", 
				new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"bookeditionid integer", 
					"chapterid integer",
					"startpageorder integer",
					"endpageorder integer",
					"offlinestatus integer"
		});
		
		// Highlights Table
		alterTableAddColumn("highlight", "userbookid integer");
		alterTableAddColumn("highlight", "pendingid integer");
		alterTableAddColumn("highlight", "pendingstate integer");
		
		// Notes Table
		alterTableAddColumn("note", "userbookid integer");
		alterTableAddColumn("note", "pendingid integer");
		alterTableAddColumn("note", "pendingstate integer");
		
		// Bookmark Table
		alterTableAddColumn("bookmark", "userbookid integer");
		alterTableAddColumn("bookmark", "pendingid integer");
		alterTableAddColumn("bookmark", "pendingstate integer");
	}

	
	@Override
	public void down() {
		
	}
}
