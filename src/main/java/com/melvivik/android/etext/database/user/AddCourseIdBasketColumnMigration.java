/*
 * Adds an integer courseid column to both basket and basketentry, so AddBasketsMigration must have
 * created those tables first. down is not implemented and does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseIdBasketColumnMigration extends Migration {

	public AddCourseIdBasketColumnMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("basket", "courseid integer");
		alterTableAddColumn("basketentry", "courseid integer");
	}

	
	@Override
	public void down() {
		// Not Implemented
	}
}
