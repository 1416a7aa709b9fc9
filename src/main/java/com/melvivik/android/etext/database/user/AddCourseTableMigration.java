/*
 * Creates the course table in up, with courseid, bookid and bookeditionid plus text columns for
 * the display id, the instructor names, the name and the section name. The same step adds
 * lastmodifieddate to userbook with the declared type string, while other tables declare their
 * lastmodifieddate columns as text. down does nothing.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseTableMigration extends Migration {

	public AddCourseTableMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Course Table
		createTable("course", 
				new String[]{ 
				"_id integer primary key autoincrement", 
				"courseid integer",
				"bookid integer", 
			    "bookeditionid integer",
			    "displaycourseid text",
			    "instructornamefirst text",
			    "instructornamelast text",
			    "name text",
			    "sectionname text"
	    });
		
		// Add the LastModifiedDate column to the UserBook Table
		alterTableAddColumn("userbook", "lastmodifieddate string");
	}

	
	@Override
	public void down() {
	}
}
