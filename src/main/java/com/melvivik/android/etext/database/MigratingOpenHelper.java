/*
 * Builds and upgrades a SQLite schema by running an ordered array of Migration subclasses, one per
 * schema version. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored
 * version is lower, and both hand a version range to migrateUp. migrateUp creates each class
 * through reflection with the database and runs its up() inside a transaction of its own.
 */
package com.melvivik.android.etext.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvivik.android.etext.util.Log;

import java.lang.reflect.Constructor;

public abstract class MigratingOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "MigratingOpenHelper";

	public MigratingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public MigratingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler dbErrorHandler) {
		super(context, name, factory, version, dbErrorHandler);
	}

	/**
	 * Index x holds the step from version x to x+1, so the array length is the highest version
	 * reached; each class needs a public constructor taking a SQLiteDatabase.
	 */
	protected abstract Class<? extends Migration>[] getMigrationClasses();
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        int oldVersion = 0;
		int newVersion = getMigrationClasses().length;
		migrateUp(db, oldVersion, newVersion);
	};

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		migrateUp(db, oldVersion, newVersion);
	}
	
	private void migrateUp(SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Class<? extends Migration>[] migrations = getMigrationClasses();
		// Runs steps oldVersion up to newVersion-1, so upgrading from 2 to 4 runs migrations[2]
		// and migrations[3]; a new database starts at 0 and runs them all. When a step throws, it
		// is logged and the later steps are skipped.
		for (int x = oldVersion; x < newVersion; x++) {
			Class<? extends Migration> c = migrations[x];
			try {
				migrate(db, c);
			} catch (Exception e) {
				Log.e(TAG, "Could not migrate with class " + c, e);
				break;
			}
		}
	}

	private void migrate(SQLiteDatabase db, Class<? extends Migration> c) throws Exception {
		db.beginTransaction();
		try {
			Constructor<? extends Migration> constructor = c.getConstructor(SQLiteDatabase.class);
			Migration m = constructor.newInstance(db);
			Log.d(TAG, "Migrating up with Migration " + m.getClass().getSimpleName());
			m.up();
			// Reached only when up() returns normally; otherwise endTransaction rolls back that
			// step's changes.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
