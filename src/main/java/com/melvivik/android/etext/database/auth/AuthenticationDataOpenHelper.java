/*
 * Describes the user authentication database. Its list of migration classes sets the schema
 * version handed to MigratingOpenHelper, it keeps a lazily created shared instance for the file
 * userauth.db, and it holds the users table's column names that the migrations use.
 */
package com.melvivik.android.etext.database.auth;

import android.content.Context;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.MigratingOpenHelper;
import com.melvivik.android.etext.database.Migration;

public class AuthenticationDataOpenHelper extends MigratingOpenHelper {
    // The database version is the number of migrations
    private static Class[] migrationClasses = {
        CreateUsersTableMigration.class,
        AddLastAuthHashMigration.class,
        AddSMSUserIdMigration.class,
        AddLastLoginDateMigration.class,
    };
    private static AuthenticationDataOpenHelper _authenticationSingletonObject = null;

    /**
     * The first call's context creates the instance; later calls return that same object whatever
     * context they pass.
     */
    public static AuthenticationDataOpenHelper newInstance(Context context) {

        if (_authenticationSingletonObject == null) {
            _authenticationSingletonObject = new AuthenticationDataOpenHelper(context, "userauth.db");
        }
        return _authenticationSingletonObject;
    }

    /**
     * In SimpleDateFormat syntax the quoted text is copied literally and the rest renders year,
     * month, day and hour, so the formatted value changes once per hour.
     */
    public static final String LAST_AUTH_HASH_DATE_FORMAT = "'PLACEHOLDER_SALT'yyyyMMddHH";

    public AuthenticationDataOpenHelper(Context context, String name) {
        // The array order also matters: the create-table migration is first because the three
        // later entries add columns to that table.
        super(context, name, null, migrationClasses.length);
    }

    @Override
    protected Class<? extends Migration>[] getMigrationClasses() {
        return migrationClasses;
    }

    /**
     * Implementing BaseColumns supplies _ID, whose value matches the literal _id key column that
     * the create migration declares.
     */
    public static final class UserColumns implements BaseColumns {
        public static final String TABLE_NAME = "users";

        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String USERID = "userid";
        public static final String FIRST_NAME = "firstname";
        public static final String LAST_NAME = "lastname";
        public static final String CONTENT_URL = "contenturl";
        public static final String ROLE_TYPE_ID = "roletypeid";
        public static final String LAST_AUTH_HASH = "lastauthhash";
        public static final String SMS_USER_ID = "smsuserid";
        public static final String LAST_LOGIN_DATE = "lastlogindate";
    }

}
