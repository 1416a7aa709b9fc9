package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/**
 * This migration adds the last auth hash column to the users table.
 *
 */
public class AddLastAuthHashMigration extends Migration {
    public AddLastAuthHashMigration(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void up() {
        // Alters the users table, so this must stay after CreateUsersTableMigration in
        // AuthenticationDataOpenHelper's migration list.
        alterTableAddColumn(AuthenticationDataOpenHelper.UserColumns.TABLE_NAME, AuthenticationDataOpenHelper.UserColumns.LAST_AUTH_HASH + " string");
    }

    @Override
    public void down() {
    }
}
