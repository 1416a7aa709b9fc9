/*
 * Creates the offlinemedia table in up, with the same bookid, chapter and page-range columns as
 * offlinechapter plus a globalbookid. It then adds downloadUrl and downloadable text columns to
 * link, an integer isAssetsDownloadable to userbook, and globalbookid to offlinechapter. That last
 * step targets a table made by AddOfflineChapterAndBookSettingsMigration, so that migration must
 * run first. down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class CreateOfflineMediaTableMigration extends Migration {

	public CreateOfflineMediaTableMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Create the offline media table
		createTable("offlinemedia", 
				new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"bookeditionid integer", 
					"globalbookid text",
					"chapterid integer",
					"startpageorder integer",
					"endpageorder integer",
					"offlinestatus integer"
		});
		
		// Add DownloadUrl column
		alterTableAddColumn("link", "downloadUrl text");
		
		// Add Downloadable column
		alterTableAddColumn("link", "downloadable text");
		
		// Add isAssetsDownloadable column 
		alterTableAddColumn("userbook", "isAssetsDownloadable integer");
		
		// Add GlobalBookId column in offlinechapter
		alterTableAddColumn("offlinechapter", "globalbookid text");
	}

	
	@Override
	public void down() {
		
	}
}
