package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
@Singleton
public class DataStore {

    protected static enum DBOperation {
        MarkForDeletion, Delete, MarkForCreation, MarkCreateCompleted, MarkForUpdate, MarkUpdateCompleted;
    }
}
