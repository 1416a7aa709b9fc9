/*
 * Adds a language text column to basketentry. AddBasketsMigration creates basketentry without one,
 * although its basket table already has language; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBasketEntryLanguageMigration extends Migration {

	public AddBasketEntryLanguageMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("basketentry", "language text");
	}

	
	@Override
	public void down() {
		// Not Implemented
	}
}
