/*
 * Schema migration for the author database. up() passes the page and chapter table names, each
 * with its list of column definitions, to the inherited createTable helper, and down() passes the
 * same two names to dropTable. The SQLiteDatabase given to the constructor is handed on to the
 * Migration superclass.
 */
package com.melvivik.android.etext.database.author;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class CreateInitialTablesMigration extends Migration {
    final static private String TABLE_PAGE = "page";
    final static private String TABLE_CHAPTER = "chapter";

    public CreateInitialTablesMigration(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void up() {

        // Each entry is one column definition, a name followed by its SQLite type; _id is the
        // integer primary key, and the page number and bookmark flag are stored as text rather
        // than integers.
        createTable(TABLE_PAGE,
                new String[] {
                        "_id integer not null primary key",
                        AuthorDataOpenHelper.PageColumns.BOOK_ID + " integer",
                        AuthorDataOpenHelper.PageColumns.PAGE_NUMBER + " text",
                        AuthorDataOpenHelper.PageColumns.THUMBNAIL_PATH +" text",
                        AuthorDataOpenHelper.PageColumns.PAGE_ORDER +" integer",
                        AuthorDataOpenHelper.PageColumns.BOOK_EDITION_ID+" integer",
                        AuthorDataOpenHelper.PageColumns.CHAPTER_NAME+" text",
                        AuthorDataOpenHelper.PageColumns.CHAPTER_ID+ " integer",
                        AuthorDataOpenHelper.PageColumns.IS_BOOKMARK+" text",
                        AuthorDataOpenHelper.PageColumns.PDF_PATH+" text"
                });

        // Chapters record their page range twice, by page row ids and by page order values, plus a
        // page count; none of these columns is declared as a foreign key.
        createTable(TABLE_CHAPTER,
                new String[] {
                        "_id integer not null primary key",
                        AuthorDataOpenHelper.ChapterColumns.NAME+" text",
                        AuthorDataOpenHelper.ChapterColumns.BOOK_ID+" integer",
                        AuthorDataOpenHelper.ChapterColumns.BOOK_EDITION_ID+" integer",
                        AuthorDataOpenHelper.ChapterColumns.START_PAGE_ID+" integer",
                        AuthorDataOpenHelper.ChapterColumns.END_PAGE_ID+" integer",
                        AuthorDataOpenHelper.ChapterColumns.START_PAGE_ORDER+" integer",
                        AuthorDataOpenHelper.ChapterColumns.END_PAGE_ORDER+" integer",
                        AuthorDataOpenHelper.ChapterColumns._NUMBER_OF_PAGES+" integer"

                });
    }

    @Override
    public void down() {
        // Tables are dropped in the reverse of their creation order, chapter before page.
        dropTable(TABLE_CHAPTER);
        dropTable(TABLE_PAGE);

    }


}
