package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
@Singleton
public class DataStore {

	private static String[] smsMediaServerURLs = { "login.pearsoncmg.com",
			"login.pearsoncanada.ca", "media.navajo.pearsoncanada.ca",
			"media.pearsoncmg.com" };
	
	public enum OfflineStatus
	{
		NotDownloaded,
		PartiallyDownloaded,
		FullyDownloaded
	}

	public interface RunningTaskChecker
	{
		public boolean IsTaskCancelled();
	}
	
	public interface ProgressListener
	{
		public boolean onProgress(int percentDone);
	}
}
