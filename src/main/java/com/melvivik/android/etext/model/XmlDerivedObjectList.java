/*
 * Presents each cursor row as a list element parsed from one XML column, caching parsed objects by
 * position. get reads the row and parses it with XmlDerivedObject.readFromXml, keeping non-null
 * results; size mirrors the cursor's row count.
 */
package com.melvivik.android.etext.model;

import android.database.Cursor;

import java.io.IOException;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;

public class XmlDerivedObjectList<E extends XmlDerivedObject> extends AbstractList<E> {
    Cursor mCursor;
    Class<E> mElementKlass;   
    Map<Integer, E> cache;
    
    int mXmlColumnIndex = -1;
    
    public XmlDerivedObjectList(Cursor cursor, Class<E> klass, String xmlColumn) {
        mCursor = cursor;
        mElementKlass = klass;
        
        // Cursor.getColumnIndex yields -1 for an unknown column, which makes get return null for
        // every position.
        mXmlColumnIndex = mCursor.getColumnIndex(xmlColumn);
        
        cache = new HashMap<Integer, E>();
    }
    
    @Override
    public E get(int location) {
        E e = null; 
        if (mXmlColumnIndex < 0) {
            // Trivial response for invalid state
        }
        else if (cache.containsKey(location)) {
            e = cache.get(location);
        }
        else {
            // Moves the shared cursor, leaving it on the last uncached row read.
            mCursor.moveToPosition(location);
            String xml = mCursor.getString(mXmlColumnIndex);
            StringReader reader = new StringReader(xml);
            try {
                e = XmlDerivedObject.readFromXml(mElementKlass, reader, false);
            } catch (IOException exc) {
                exc.printStackTrace();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            // Failed parses are not cached, so that row is parsed again on the next call.
            if (e != null) {
                cache.put(location, e);
            }
        }
        return e;
    }
    
    @Override
    public int size() {
        return mCursor.getCount();
    }
}
