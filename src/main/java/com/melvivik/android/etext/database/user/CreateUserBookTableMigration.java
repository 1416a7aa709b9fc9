/*
 * Builds the base user schema in up: the userbook, bookmark, note, highlight and link tables,
 * which most other migrations in this package extend. The table names live in constants shared by
 * up and down, so down drops exactly the tables that up created, along with any columns that later
 * migrations added to them. Tables created by other migrations, such as basket, course or
 * pagecache, are not touched by down.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class CreateUserBookTableMigration extends Migration {
	
	/***
	 * Book table.
	 */
	private static final String TABLE_BOOK = "userbook";

	/**
	 * Notes table.
	 */
	private static final String TABLE_NOTE = "note";
	
	/**
	 * Highlights table.
	 */
	private static final String TABLE_HIGHLIGHT = "highlight";
	
	/**
	 * BookMarks table.
	 */
	private static final String TABLE_BOOKMARK = "bookmark";
	
	/**
	 * Links table.
	 */
	private static final String TABLE_LINK = "link";
	
	
	public CreateUserBookTableMigration(SQLiteDatabase db) {
		super(db);
	}

	
	/**
	 * userbook's _id is declared integer not null primary key without autoincrement, unlike the
	 * other four tables. In SQLite this makes it an alias of the rowid, so callers can supply its
	 * value. bookid and bookeditionid recur in bookmark, note and highlight, with no foreign keys
	 * declared. link stores its geometry as real columns and identifies the book by the text
	 * globalbookid rather than by bookid.
	 */
	@Override
	public void up() {
		
		// Book table.
		createTable(TABLE_BOOK, 
				new String[]{ 
					"_id integer not null primary key", 
					"bookid integer", 
					"bookeditionid integer",
					"title text",
					"authorshort text",
					"authorlong text",
					"globalbookid text",
					"thumbnailpath text",
					"lastaccessedcourseid integer",
					"numberofpages integer",
					"launchbook_xml text",
					"getbookinfo_xml text",
					"booksettings_xml text"
		});
		
		// BookMark table.
		createTable(TABLE_BOOKMARK, 
			new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"bookeditionid integer",
					"pagenumber text",
					"pageorder integer",
					"lastmodifieddate text"
    });
		
		// Notes table.
		createTable(TABLE_NOTE, 
			new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"bookeditionid integer",
					"pageorder integer",
					"noteid integer",
					"sharedacrosscourses text",
					"sharedwithstudents text",
					"xcoord integer",
					"ycoord integer",
					"notetype integer",
					"desc text",
					"roletypeid integer",
					"pageid integer",
					"pagenumber text",
					"lastmodifieddate text"
    });
		
		// Highlights table.
		createTable(TABLE_HIGHLIGHT, 
			new String[]{ 
					"_id integer primary key autoincrement", 
					"bookid integer", 
					"bookeditionid integer",
					"pageorder integer",
					"highlightid integer",
					"sharedacrosscourses text",
					"xcoord integer",
					"ycoord integer",
					"width integer",
					"height integer",
					"colorname text",
					"colorcode text",
					"roletypeid integer",
					"pageid integer",
					"pagenumber text",
					"lastmodifieddate text"
    });		
				
		// Link table.
		createTable(TABLE_LINK, 
			new String[]{ 
					"_id integer primary key autoincrement", 
					"regionid text",
					"globalbookid text",
					"regiontypeid integer",
					"guid text",
					"roletypeid integer",
					"isicon integer",
					"icontypeid integer",
					"pagenumber text",
					"x real",
					"y real",
					"width real",
					"height real",
					"name text",
					"linktypeid integer",
					"linktypelocation text",
					"linkvalue text",
					"linkx real",
					"linky real",
					"linkwidth real",
					"linkeheight real",
					"mediawidth real",
					"mediaheight real",
					"glossaryentryid text",
					"platformid integer"
    });
	}
	
	/**
	 * Drops the five tables in the order listed, using the same constants as up. None of them
	 * declares a foreign key, so the order carries no dependency between them.
	 */
	@Override
	public void down() {
		
		dropTable(TABLE_BOOK);
		dropTable(TABLE_BOOKMARK);
		dropTable(TABLE_NOTE);
		dropTable(TABLE_HIGHLIGHT);
		dropTable(TABLE_LINK); 
	}
}
