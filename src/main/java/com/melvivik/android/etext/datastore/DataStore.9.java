package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
/**
 * Local data storage and retrieval class. This class handles the database and file I/O for storing and
 * retrieving information such as the chapter structure, courses and offline media.
 */
@Singleton
public class DataStore {

	// Access to classes for making web service calls
	private PearsonApplication application;
	
	// The user database
	private SQLiteDatabase userDatabase;
    
    // The author database for storing TOC structure
    private SQLiteDatabase authorDatabase;
    
    public enum OfflineStatus { NotDownloaded, PartiallyDownloaded, FullyDownloaded }    
    public interface ProgressListener {
        boolean onProgress(int progress);
    }
    public interface RunningTaskChecker {
        boolean IsTaskCancelled();
    }    
}
