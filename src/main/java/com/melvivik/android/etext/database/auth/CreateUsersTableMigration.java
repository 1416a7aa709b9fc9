/*
 * Creates the users table with an autoincrement key and the account, name, content URL and role
 * columns; later migrations in the auth helper add the remaining columns.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/**
 * This migration creates the users table.
 *
 */
public class CreateUsersTableMigration extends Migration {
    public CreateUsersTableMigration(SQLiteDatabase db) {
        super(db);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Each entry is a full column definition, name plus declared type; _id must match
        // BaseColumns._ID so code using UserColumns._ID finds this key.
        String[] rows = new String[] {
                "_id integer primary key autoincrement",
                AuthenticationDataOpenHelper.UserColumns.USERNAME + " string",
                AuthenticationDataOpenHelper.UserColumns.PASSWORD + " string",
                AuthenticationDataOpenHelper.UserColumns.USERID + " string",
                AuthenticationDataOpenHelper.UserColumns.FIRST_NAME + " string",
                AuthenticationDataOpenHelper.UserColumns.LAST_NAME + " string",
                AuthenticationDataOpenHelper.UserColumns.CONTENT_URL + " string",
                AuthenticationDataOpenHelper.UserColumns.ROLE_TYPE_ID + " integer"
        };
        createTable(AuthenticationDataOpenHelper.UserColumns.TABLE_NAME, rows);
    }

    /** {@inheritDoc} */
    @Override public void down() {
    }
}
