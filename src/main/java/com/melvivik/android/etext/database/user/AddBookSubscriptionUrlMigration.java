/*
 * Adds a subscriptionurl text column to userbook, next to the integer subscriptionstatus column
 * that another migration adds; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookSubscriptionUrlMigration extends Migration {

	public AddBookSubscriptionUrlMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "subscriptionurl text");
	}

	
	@Override
	public void down() {
		
	}
}
