/*
 * Adds an integer roletypeid column to userbook, matching the roletypeid columns that note,
 * highlight and link already carry; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookRoleTypeIdMigration extends Migration {

	public AddBookRoleTypeIdMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		alterTableAddColumn("userbook", "roletypeid integer");
	}

	
	@Override
	public void down() {
		
	}
}
