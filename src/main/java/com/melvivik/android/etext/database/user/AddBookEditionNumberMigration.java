/*
 * Adds bookeditionnumber to userbook as text, alongside the integer bookeditionid column that
 * CreateUserBookTableMigration already defines; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookEditionNumberMigration extends Migration {

	public AddBookEditionNumberMigration(SQLiteDatabase db) {
		super(db);
	}

	@Override
	public void up() {
		
		alterTableAddColumn("userbook", "bookeditionnumber text");
	}

	@Override
	public void down() {

	}

}
