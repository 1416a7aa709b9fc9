/*
 * Adds an integer courseuserid column to the course table, so AddCourseTableMigration must have
 * run before it; down leaves the column in place.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseTableCourseUserIdMigration extends Migration {

	public AddCourseTableCourseUserIdMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("course", "courseuserid integer");
	}

	
	@Override
	public void down() {
		
	}
}
