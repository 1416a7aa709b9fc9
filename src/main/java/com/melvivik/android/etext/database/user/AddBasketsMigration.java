/*
 * Creates two tables in up, basket and basketentry, each carrying bookid, bookeditionid,
 * roletypeid and type columns. Later migrations in this package add columns to both tables, so
 * they must run after this one. down leaves the schema as it is.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBasketsMigration extends Migration {

	public AddBasketsMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Each string is one column definition, name then type; _id is an autoincrementing local
		// key, kept as a separate column from basketid.
		createTable("basket", 
			new String[]{ 
				"_id integer primary key autoincrement", 
				"bookid integer",
				"bookeditionid integer",
				"basketid integer",
				"custom text",
				"ipad text",
				"language text",
				"name text",
				"pageorder integer",
				"roletypeid integer",
				"type integer",
				"s integer",
				"w text",
				"a text"
	    });
		
		// basketid and parentbasketentryid are plain integer columns with no foreign key declared,
		// so the database does not check them against basket or basketentry rows.
		createTable("basketentry", 
			new String[]{ 
				"_id integer primary key autoincrement", 
				"bookid integer",
				"bookeditionid integer",
				"basketentryid integer",
				"basketid integer",
				"parentbasketentryid integer",
				"childindex integer",
				"guid text",
				"ipad text",
				"level integer",
				"name text",
				"roletypeid integer",
				"type integer",
				"printedpagenumber text"
	    });
		
	}

	
	@Override
	public void down() {
		// Not Implemented
	}
}
