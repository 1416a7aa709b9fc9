/*
 * Adds coverarturl to userbook in up with the declared type string, where most other url and path
 * columns here use text; down is empty.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookCoverArtUrlMigration extends Migration {

	public AddBookCoverArtUrlMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "coverarturl string");
	}

	
	@Override
	public void down() {
		
	}
}
