package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddShowHideLinkMigration extends Migration {

	public AddShowHideLinkMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
		
		// Add a column to store the showhidelink setting
		alterTableAddColumn("userbook", "showhidelink boolean");
		
		// Add a column to store the isS11Course setting for ShowHide links
		alterTableAddColumn("link", "iss11course integer");
		
		// Add a column to track the course's scenario id
		alterTableAddColumn("course", "coursescenarioid integer");
	}

	
	@Override
	public void down() {
		
	}
}
