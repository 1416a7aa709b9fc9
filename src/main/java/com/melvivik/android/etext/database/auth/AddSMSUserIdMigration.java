/*
 * Adds the SMS user id column to the users table; it follows table creation and the last-auth-hash
 * column in the auth helper's migration list.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddSMSUserIdMigration extends Migration {
    public AddSMSUserIdMigration(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void up() {
        alterTableAddColumn(AuthenticationDataOpenHelper.UserColumns.TABLE_NAME, AuthenticationDataOpenHelper.UserColumns.SMS_USER_ID + " string");
    }

    @Override
    public void down() {
    }
}
