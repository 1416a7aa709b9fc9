/*
 * Adds an integer statusid column to userbook, separate from the subscriptionstatus column that
 * another migration adds; down leaves it in place.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddStatusIdToBookMigration extends Migration {

	public AddStatusIdToBookMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		alterTableAddColumn("userbook", "statusid integer");
	}

	
	@Override
	public void down() {
		
	}
}
