/*
 * Adds an integer subscriptionstatus column to userbook. CreateUserBookTableMigration creates that
 * table and so must run earlier; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookSubscriptionStatusMigration extends Migration {

	public AddBookSubscriptionStatusMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "subscriptionstatus integer");
	}

	
	@Override
	public void down() {
		
	}
}
