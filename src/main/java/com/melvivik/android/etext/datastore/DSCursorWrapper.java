/*
 * Exposes a swappable inner cursor under a fixed array of column names. It forwards position moves
 * and typed reads to that cursor, and returns empty defaults (count 0, zeros, null) while none is
 * set. It can also hold an XmlDerivedObject. On requery it first notifies its DSCursorCallback
 * with itself, then requeries whichever cursor is set at that point.
 */
package com.melvivik.android.etext.datastore;

import android.database.AbstractCursor;
import android.database.Cursor;

import com.melvivik.android.etext.model.XmlDerivedObject;

/**
 * The DSCursorWrapper serves as a simple wrapper around cursor objects and is used as the means to
 * pass the relevant data from DataStore back to the UI layer.
 */
public class DSCursorWrapper extends AbstractCursor {

	public static final String XML_COLUMN = "xml";
	
	private Cursor mCursor;
	private XmlDerivedObject mXmlObject;
	private int mXmlColumnIndex = -1;
	private DSCursorCallback mCursorCallback;
	/**
	 * Reported by getColumnNames regardless of the inner cursor, so a later cursor does not change
	 * the names.
	 */
	private String[] mColumnNames;
	
 	public DSCursorWrapper(DSCursorCallback callback, String[] columnNames) {
 		mCursorCallback = callback;
 		mColumnNames = columnNames;
 	}
 	
 	/**
 	 * With no callback, requery only requeries the inner cursor. All getters return defaults until
 	 * setCursor is called.
 	 */
 	public DSCursorWrapper(String[] columnNames) {
 		mColumnNames = columnNames;
 	}
	
 	/**
 	 * The column names come from this first cursor, which must not be null because getColumnNames
 	 * is called on it.
 	 */
 	public DSCursorWrapper(DSCursorCallback callback, Cursor cursor) {
 		this(callback, cursor.getColumnNames());
 		setCursor(cursor);
 	}
 	
 	/**
 	 * Replaces the previous inner cursor; the column names reported stay those given at
 	 * construction.
 	 */
 	public void setCursor(Cursor c) {
 		String[] columns = c.getColumnNames();
 		if (columns.length == this.mColumnNames.length) {
 			for (int i = 0; i < this.mColumnNames.length; i++) {
 				columns[i].equals(mColumnNames[i]);
 			}
 		}
 		mCursor = c;
 	}
 	
 	public void setXmlObject(XmlDerivedObject object) {
 		mXmlObject = object;
 	}
 	
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		if (mCursor != null) {
			mCursor.moveToPosition(newPosition);
		}
		return true;
	}
	
	@Override
	public String[] getColumnNames() {
		return mColumnNames;
	}

	@Override
	public int getCount() {
		// AbstractCursor bounds every move by this count, so with no cursor every move fails.
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public double getDouble(int column) {
		// Column indexes pass straight through, so they address the inner cursor's columns in its
		// own order.
		return (mCursor != null) ? mCursor.getDouble(column) : 0;
	}

	@Override
	public float getFloat(int column) {
		return (mCursor != null) ? mCursor.getFloat(column) : 0;
	}

	@Override
	public int getInt(int column) {
		return (mCursor != null) ? mCursor.getInt(column) : 0;
	}

	@Override
	public long getLong(int column) {
		return (mCursor != null) ? mCursor.getLong(column) : 0;
	}

	@Override
	public short getShort(int column) {
		return (mCursor != null) ? mCursor.getShort(column) : 0;
	}

	@Override
	public String getString(int column) {
		return (mCursor != null) ? mCursor.getString(column) : null;
	}

	@Override
	public boolean isNull(int column) {
		return (mCursor != null) ? mCursor.isNull(column) : false;
	}
	
	@Override
	public boolean requery() {
		if (mCursorCallback != null) {
			mCursorCallback.onRequery(this);
		}
		if (mCursor != null) {
			mCursor.requery();
		}
		return super.requery();
	}
}
