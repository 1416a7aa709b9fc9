/*
 * Creates the pagecache table in up, with rows describing a cached page of a book edition: its
 * chapter, three page numbers, a timestamp, thumbnail and pdf paths, and two integer flags. down
 * is empty, so the table persists; AddCourseIdsToCachedDataMigration later adds courseid to it.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddPageCacheMigration extends Migration {
	
	/**
	 * Constructor
	 * 
	 * @param db
	 */
	public AddPageCacheMigration(SQLiteDatabase db) {
		super(db);
	}
	
	/**
	 * Column names here are in mixed case, such as pageId and bookEditionId, and SQLite matches
	 * them regardless of case. The three page numbers differ in type: absolutePageNumber is
	 * integer, while printed and logical are declared as string.
	 */
	@Override
	public void up() {
		
		// Create the page cache table
		createTable("pagecache", 
				new String[]{ 
					"_id integer primary key autoincrement", 
					"pageId integer", 
					"bookId integer", 
					"bookEditionId integer",
					"chapterId integer",
					"chapterName string",
					"absolutePageNumber integer",
					"printedPageNumber string",
					"logicalPageNumber string",
					"timestamp bigint",
					"thumbnailPath string",
					"pdfPath string",
					"isBookmark integer",
					"hasAudio integer"
		});
	}
	
	@Override
	public void down() {
		
		// does nothing
	}
}
