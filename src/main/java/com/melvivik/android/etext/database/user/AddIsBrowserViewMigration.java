/*
 * Adds isBrowserView to the link table as text, written in mixed case unlike most column names
 * here, though SQLite matches column names without regard to case; down is empty.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddIsBrowserViewMigration extends Migration {

	public AddIsBrowserViewMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("link", "isBrowserView text");
	}

	
	@Override
	public void down() {
		
	}
}
