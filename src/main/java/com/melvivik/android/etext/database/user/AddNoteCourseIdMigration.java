/*
 * Adds an integer courseid column to the note table, which CreateUserBookTableMigration creates
 * without one; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddNoteCourseIdMigration extends Migration {

	public AddNoteCourseIdMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("note", "courseid integer");
	}

	
	@Override
	public void down() {
		
	}
}
