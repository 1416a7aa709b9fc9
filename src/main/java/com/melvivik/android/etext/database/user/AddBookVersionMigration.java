/*
 * Adds a version column to userbook, declared as text so the value is kept as a string rather than
 * a number; down leaves the schema as is.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookVersionMigration extends Migration {

	public AddBookVersionMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "version text");
	}

	
	@Override
	public void down() {
		
	}
}
