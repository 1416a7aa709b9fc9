/*
 * Creates the notesreport table in up. Its only key is the autoincrementing _id, and it holds
 * bookid, bookeditionid and courseid plus an integer absolutepage and a text printedpage. No
 * uniqueness is declared on those columns; down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddNotesReportTableMigration extends Migration {

	public AddNotesReportTableMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Create the Notes Report Table
		createTable("notesreport", 
				new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"bookeditionid integer",
					"courseid integer",
					"absolutepage integer",
					"printedpage text"
		});
	}

	
	@Override
	public void down() {

	}
}
