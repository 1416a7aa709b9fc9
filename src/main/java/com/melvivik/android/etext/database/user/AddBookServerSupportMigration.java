/*
 * Adds three text columns to userbook in up: bookserverurl and two last-modified dates, which are
 * declared as text rather than numbers. down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookServerSupportMigration extends Migration {

	public AddBookServerSupportMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		alterTableAddColumn("userbook", "bookserverurl text");
		alterTableAddColumn("userbook", "userbooklastmodifieddate text");
		alterTableAddColumn("userbook", "userbookscenariolastmodifieddate text");
	}

	
	@Override
	public void down() {
		
	}
}
