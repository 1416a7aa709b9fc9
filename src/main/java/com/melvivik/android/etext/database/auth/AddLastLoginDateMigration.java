/*
 * Adds the last-login-date column to the users table, which must already exist; it is last in the
 * auth helper's migration list.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddLastLoginDateMigration extends Migration {
    public AddLastLoginDateMigration(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void up() {
        alterTableAddColumn(AuthenticationDataOpenHelper.UserColumns.TABLE_NAME, AuthenticationDataOpenHelper.UserColumns.LAST_LOGIN_DATE + " string");
    }

    @Override
    public void down() {
    }
}
