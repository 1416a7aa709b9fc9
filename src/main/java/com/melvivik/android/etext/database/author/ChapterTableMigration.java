/*
 * Adds integer media-size and page-PDF-size columns to the chapter table; it is third in the
 * author helper's list, which raises that database to version three.
 */
package com.melvivik.android.etext.database.author;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class ChapterTableMigration extends Migration {
    public ChapterTableMigration(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void up() {
        alterTableAddColumn(AuthorDataOpenHelper.TABLE_CHAPTER, AuthorDataOpenHelper.ChapterColumns.MEDIA_SIZE + " integer");
        alterTableAddColumn(AuthorDataOpenHelper.TABLE_CHAPTER, AuthorDataOpenHelper.ChapterColumns.PAGE_PDF_SIZE + " integer");
    }

    @Override
    public void down() {
    }
}
