package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
@Singleton
public class DataStore {

    /////////////////////////////////////////////////////////
    //
    // Data Members
    //
    /////////////////////////////////////////////////////////
    private SQLiteDatabase userDatabase = null;
    private SQLiteDatabase authorDatabase = null;
    private PearsonApplication application =null;
}
