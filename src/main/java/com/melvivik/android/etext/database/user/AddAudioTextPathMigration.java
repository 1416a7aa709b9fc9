/*
 * Adds an audiotextpath text column to userbook in up. That table comes from
 * CreateUserBookTableMigration, so this must run after it; down leaves the schema unchanged.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddAudioTextPathMigration extends Migration {

	public AddAudioTextPathMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "audiotextpath text");
	}

	
	@Override
	public void down() {
		
	}
}
