package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddTwoPageAndPortraitViewMigration extends Migration {

	public AddTwoPageAndPortraitViewMigration(SQLiteDatabase db) {
		super(db);
	}

	
	@Override
	public void up() {
				
		// Store a value to track whether the book has two page view
		alterTableAddColumn("userbook", "hastwopageview integer");
		
		// Store a value to track whether the book has portrait view
		alterTableAddColumn("userbook", "hasportraitview integer");
	}

	
	@Override
	public void down() {
		
	}
}
