/*
 * Creates the bookicon table in up, with rows holding a bookid, an imagetypeid and an imagepath.
 * No key ties bookid to userbook, and nothing stops several rows per book. down is empty, so the
 * table stays.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookIconTableMigration extends Migration {
	
	/**
	 * Constructor
	 * 
	 * @param db
	 */
	public AddBookIconTableMigration(SQLiteDatabase db) {
		super(db);
	}
	
	@Override
	public void up() {
		
		// Create the book icon table
		createTable("bookicon", 
				new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"imagetypeid integer", 
					"imagepath text"
		});
	}

	
	@Override
	public void down() {
		
		// does nothing
	}
}
