/*
 * Contract for model objects that turn themselves into Android ContentValues and describe their
 * table, primary key name and type, column names, and related objects keyed by string.
 */
package com.melvivik.android.etext.model;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;

public interface ContentValuesProvider {
	
	public ContentValues toContentValues();
	public String getTableName();
	public String getPrimaryKeyColumnName();
	public String getPrimaryKeyType();
	public List<String> getColumnNames();	
	public Map<String, XmlDerivedObject> getForeignTables();
	public Map<String, XmlDerivedObject> getOneToManyRelations();
}
