/*
 * Creates the three speech tables for author data: flows, blocks and words. Each row carries a
 * book id and page number, and blocks and words also carry a flow id, so rows are linked by
 * matching those values rather than by declared foreign keys. Every table gets its own
 * autoincrement _id.
 */
package com.melvivik.android.etext.database.author;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddSpeechTablesMigration extends Migration {
    public AddSpeechTablesMigration(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void up() {
        // In the flow table the flow identifier column is named id, which is separate from the _id
        // row key; the block and word tables declare their flow column as flowid.
        createTable(AuthorDataOpenHelper.SpeechFlowColumns.TABLE_NAME, new String[] {
                "_id integer primary key autoincrement",
                AuthorDataOpenHelper.SpeechFlowColumns.BOOK_ID + " integer",
                AuthorDataOpenHelper.SpeechFlowColumns.PAGE_NUMBER + " integer",
                AuthorDataOpenHelper.SpeechFlowColumns.CLIP_SOURCE + " text",
                AuthorDataOpenHelper.SpeechFlowColumns.FLOW_ID + " integer",
                AuthorDataOpenHelper.SpeechFlowColumns.FLOW_ORDER + " integer",
                AuthorDataOpenHelper.SpeechFlowColumns.ICON_WIDTH_HEIGHT + " text",
                AuthorDataOpenHelper.SpeechFlowColumns.ICON_X_Y + " text",
                AuthorDataOpenHelper.SpeechFlowColumns.USE_ICON + " text",
                AuthorDataOpenHelper.SpeechFlowColumns.LABEL + " text",
                AuthorDataOpenHelper.SpeechFlowColumns.BASE_TIME_OFFSET + " text"
        });

        // Blocks store start and end as integers but their bounding coordinates (x and y minimum
        // and maximum) as text, so any numeric use of the coordinates needs a conversion when they
        // are read.
        createTable(AuthorDataOpenHelper.SpeechBlockColumns.TABLE_NAME, new String[]{
                "_id integer primary key autoincrement",
                AuthorDataOpenHelper.SpeechBlockColumns.BOOK_ID + " integer",
                AuthorDataOpenHelper.SpeechBlockColumns.PAGE_NUMBER + " integer",
                AuthorDataOpenHelper.SpeechBlockColumns.FLOW_ID + " integer",
                AuthorDataOpenHelper.SpeechBlockColumns.BLOCK_TYPE + " text",
                AuthorDataOpenHelper.SpeechBlockColumns.START + " integer",
                AuthorDataOpenHelper.SpeechBlockColumns.END + " integer",
                AuthorDataOpenHelper.SpeechBlockColumns.X_MAX + " text",
                AuthorDataOpenHelper.SpeechBlockColumns.X_MIN + " text",
                AuthorDataOpenHelper.SpeechBlockColumns.Y_MAX + " text",
                AuthorDataOpenHelper.SpeechBlockColumns.Y_MIN + " text",
        });

        // Words use the same key, range and coordinate columns as blocks plus the word text; the
        // column set through BLOCK_START is named block and is declared text.
        createTable(AuthorDataOpenHelper.SpeechWordColumns.TABLE_NAME, new String[]{
                "_id integer primary key autoincrement",
                AuthorDataOpenHelper.SpeechWordColumns.BOOK_ID + " integer",
                AuthorDataOpenHelper.SpeechWordColumns.PAGE_NUMBER + " integer",
                AuthorDataOpenHelper.SpeechWordColumns.FLOW_ID + " integer",
                AuthorDataOpenHelper.SpeechWordColumns.BLOCK_START + " text",
                AuthorDataOpenHelper.SpeechWordColumns.START + " integer",
                AuthorDataOpenHelper.SpeechWordColumns.END + " integer",
                AuthorDataOpenHelper.SpeechWordColumns.X_MAX + " text",
                AuthorDataOpenHelper.SpeechWordColumns.X_MIN + " text",
                AuthorDataOpenHelper.SpeechWordColumns.Y_MAX + " text",
                AuthorDataOpenHelper.SpeechWordColumns.Y_MIN + " text",
                AuthorDataOpenHelper.SpeechWordColumns.STRING + " text"
        });
    }

    @Override
    public void down() {
    }
}
