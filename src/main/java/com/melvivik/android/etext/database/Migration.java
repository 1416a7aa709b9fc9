/*
 * Base class for one schema step. It keeps the database passed to the constructor and offers
 * helpers that format and execute create-table, drop-table, create-index and add-column
 * statements, which subclasses call from up() and down().
 */
package com.melvivik.android.etext.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public abstract class Migration {

	private SQLiteDatabase database;
	
	protected static final String CREATE_TABLE_FORMAT = "create table %s (%s)";
	protected static final String CREATE_INDEX_FORMAT = "create index if not exists %s on %s (%s)";
	protected static final String DROP_TABLE_FORMAT = "drop table if exists %s";
    protected static final String ALTER_TABLE_ADD_COLUMN = "alter table %s add column %s";
	
	public Migration(SQLiteDatabase db) {
		database = db;
	}
	
	protected SQLiteDatabase getDatabase() {
		return database;
	}
	
	public abstract void up();
	
	public abstract void down();
	
	/**
	 * Joins the definitions with commas, so table books with {"_id integer primary key", "title
	 * text"} gives create table books (_id integer primary key,title text).
	 */
	protected void createTable(String table, String[] definitions) {
		String definitionString = TextUtils.join(",", definitions);
		String statement = String.format(CREATE_TABLE_FORMAT, table, definitionString);
		database.execSQL(statement);
	}
	
	protected void dropTable(String table) {
		String statement = String.format(DROP_TABLE_FORMAT, table);
		database.execSQL(statement);
	}
	
	/**
	 * Names the index table_on_col1_col2, so table notes with columns page and user gives
	 * notes_on_page_user; because of if not exists, a second call with the same table and columns
	 * does nothing.
	 */
	protected void createIndex(String table, String[] columns) {
		/*
		 * This won't allow creating an index on the same table
		 * with the same columns being included, but with an
		 * order-by specified.
		 */
		String indexName = new StringBuilder(String.valueOf(table)).append("_on_").append(TextUtils.join("_", columns)).toString();
		String columnString = TextUtils.join(",", columns);
		String statement = String.format(CREATE_INDEX_FORMAT, indexName, table, columnString);
		database.execSQL(statement);
	}
    
    protected void alterTableAddColumn(String table, String columnDefinition) {
        String alterTableCommand = String.format(ALTER_TABLE_ADD_COLUMN, table, columnDefinition);
        database.execSQL(alterTableCommand);
    }
	
}
