/*
 * Adds an expirationdate column to userbook, declared as text so the date is kept as a string;
 * down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddExpirationDateMigration extends Migration {

	public AddExpirationDateMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "expirationdate text");
	}

	
	@Override
	public void down() {
		
	}
}
