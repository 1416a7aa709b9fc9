package com.melvivik.android.etext.database;

import static org.junit.Assert.*;

import java.util.Arrays;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melvivik.android.etext.database.auth.AddLastAuthHashMigration;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper.UserColumns;
import com.melvivik.android.etext.database.auth.CreateUsersTableMigration;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper;
import com.melvivik.android.etext.database.user.UserDataOpenHelper;

/**
 * Each test opens its databases through the helpers, so creating and upgrading run as the app
 * would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenHelpersTest {

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                    return true;
                }
            }
        }
        // A missing table answers no rows, so it reads as not having the column.
        return false;
    }

    @Test
    public void createsEverySchemaThroughAllItsMigrations() {
        SQLiteDatabase user = new UserDataOpenHelper(RuntimeEnvironment.getApplication(), "user.db").getWritableDatabase();
        // A new database is created straight at version 34.
        assertEquals(34, user.getVersion());
        // columns added by the last migrations stand only if every earlier one ran
        assertTrue(hasColumn(user, UserDataOpenHelper.TABLE_BOOK, "expirationdate"));
        assertTrue(hasColumn(user, UserDataOpenHelper.TABLE_LINK, "downloadUrl"));
        assertTrue(hasColumn(user, "offlinechapter", "globalbookid"));

        SQLiteDatabase author = AuthorDataOpenHelper.newInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertTrue(hasColumn(author, AuthorDataOpenHelper.TABLE_CHAPTER, AuthorDataOpenHelper.ChapterColumns.PAGE_PDF_SIZE));
    }

    @Test
    public void upgradesAnOlderSchemaKeepingItsRows() {
        // Builds the auth database as it stood at version 2, with only its first two migrations.
        MigratingOpenHelper v2 = new MigratingOpenHelper(RuntimeEnvironment.getApplication(), "userauth.db", null, 2) {
            @SuppressWarnings("unchecked")
            @Override
            protected Class<? extends Migration>[] getMigrationClasses() {
                return new Class[] { CreateUsersTableMigration.class, AddLastAuthHashMigration.class };
            }
        };
        ContentValues row = new ContentValues();
        row.put(UserColumns.USERNAME, "student");
        // A row written at version 2 has to survive the upgrade below.
        v2.getWritableDatabase().insert(UserColumns.TABLE_NAME, null, row);
        // The column is absent here, so finding it below proves the upgrade added it.
        assertFalse(hasColumn(v2.getReadableDatabase(), UserColumns.TABLE_NAME, UserColumns.SMS_USER_ID));
        // Closed before a second helper opens the same file.
        v2.close();

        // Same file name, so this helper finds version 2 and runs only the migrations after it, up
        // to version 4.
        SQLiteDatabase db = new AuthenticationDataOpenHelper(RuntimeEnvironment.getApplication(), "userauth.db").getWritableDatabase();
        assertEquals(4, db.getVersion());
        assertTrue(hasColumn(db, UserColumns.TABLE_NAME, UserColumns.SMS_USER_ID));
        assertTrue(hasColumn(db, UserColumns.TABLE_NAME, UserColumns.LAST_LOGIN_DATE));
        try (Cursor c = db.query(UserColumns.TABLE_NAME, new String[] { UserColumns.USERNAME }, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The upgrade kept the existing row and did not recreate the table.
            assertEquals("student", c.getString(0));
        }
    }
}
