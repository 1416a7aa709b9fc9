/*
 * Adds hotspot display settings to userbook in up: a boolean underline switch, two colour columns
 * as text, and integer alpha and thickness columns. It also adds an integer transparent column to
 * link. Both tables come from CreateUserBookTableMigration, which must run first; down does
 * nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookHotspotFieldMigration extends Migration {

	public AddBookHotspotFieldMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {

		// Underline Hot Spot Settings
		alterTableAddColumn("userbook", "underlinehotspot boolean");
		alterTableAddColumn("userbook", "regionhospotalpha integer");
		alterTableAddColumn("userbook", "underlinehotspotcolor text");
		alterTableAddColumn("userbook", "underlinehotspotthickness integer");
		alterTableAddColumn("userbook", "hotspotcolor text");
		
		// Transparent Links
		alterTableAddColumn("link", "transparent integer");
	}

	
	@Override
	public void down() {
		
	}
}
