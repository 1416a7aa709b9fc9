/*
 * Adds nine columns to userbook in up: an integer launchtimefieldsavailable and eight text path
 * columns for images, flv, mp3, swf assets, chromeless urls, h264, urls and virtual learning
 * assets. Each column is added with its own call, in the order shown. down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddMediaBasePathUrlsMigration extends Migration {

	public AddMediaBasePathUrlsMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		alterTableAddColumn("userbook", "launchtimefieldsavailable integer");
		alterTableAddColumn("userbook", "imagepath text");
		alterTableAddColumn("userbook", "flvpath text");
		alterTableAddColumn("userbook", "mp3path text");
		alterTableAddColumn("userbook", "swfassetpath text");
		alterTableAddColumn("userbook", "chromelessurlpath text");
		alterTableAddColumn("userbook", "h264path text");
		alterTableAddColumn("userbook", "urlpath text");
		alterTableAddColumn("userbook", "virtuallearningassetpath text");
	}

	
	@Override
	public void down() {
		
	}
}
