/*
 * Adds three integer columns to the userbook table that CreateUserBookTableMigration creates, one
 * call per column in the order shown. down does nothing, so the columns stay once added.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookDownloadableAndOtherFlagsMigration extends Migration {

	public AddBookDownloadableAndOtherFlagsMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Add columns to capture downloadable settings.
		alterTableAddColumn("userbook", "isexpiringwithinwarningperiod integer");
		alterTableAddColumn("userbook", "isdownloadable integer");
		alterTableAddColumn("userbook", "numdownloadablechapters integer");
	}

	
	@Override
	public void down() {
		
	}
}
