/*
 * Adds an integer bookserveruserbookid column to userbook, separate from both its _id key and its
 * bookid column; down leaves the schema unchanged.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookServerUserBookIdMigration extends Migration {

	public AddBookServerUserBookIdMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		alterTableAddColumn("userbook", "bookserveruserbookid integer");
	}

	
	@Override
	public void down() {
		
	}
}
