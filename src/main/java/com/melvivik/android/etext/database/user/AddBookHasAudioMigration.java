/*
 * Adds hasaudio to userbook as a text column, whereas the pagecache table declares its hasAudio
 * column as integer; down leaves it in place.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookHasAudioMigration extends Migration {

	public AddBookHasAudioMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {		
		alterTableAddColumn("userbook", "hasaudio text");
	}

	
	@Override
	public void down() {
		
	}
}
