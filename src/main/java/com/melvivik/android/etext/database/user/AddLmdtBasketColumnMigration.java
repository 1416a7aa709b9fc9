/*
 * Adds an integer lmdt column to basket only, not to basketentry, so AddBasketsMigration must run
 * first; down is not implemented.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddLmdtBasketColumnMigration extends Migration {

	public AddLmdtBasketColumnMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("basket", "lmdt integer");
	}

	
	@Override
	public void down() {
		// Not Implemented
	}
}
