/*
 * Declares a singleton store holding two SQLite handles, an offline-download status enum, a
 * background thread that caches one fetched PDF page, and a boolean-returning progress callback.
 */
package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
//Guice Singleton
@Singleton
public class DataStore {

    /**
     * Null until a database is opened and assigned.
     */
    private SQLiteDatabase authorDatabase = null;
    
    private SQLiteDatabase userDatabase = null;

    
    public enum OfflineStatus {
        NotDownloaded, PartiallyDownloaded, FullyDownloaded;
    }

    /**
     * Non-static so run() can call the enclosing store's cachePagePdf.
     */
    private class SavePDFStreamThread extends Thread {

        StreamRequestResult pdfFetchResult;
        int absolutePageNumber;
        /* package */SavePDFStreamThread(StreamRequestResult pdfFetchResult, int absolutePageNumber) {
            this.pdfFetchResult = pdfFetchResult;
            this.absolutePageNumber = absolutePageNumber;
        }

        public void run() {
            try {
                long t1 = System.currentTimeMillis();
                cachePagePdf(absolutePageNumber, pdfFetchResult, null, null);
                long t2 = System.currentTimeMillis();
                Log.d("Pearson DataStore", "SavePDFStreamThread run " + (t2-t1));
                
                // Drops the reference to the fetched stream result once it has been cached.
                pdfFetchResult = null;
                absolutePageNumber = 0;                
            } catch (Exception e) {
                Log.e("Pearson DataStore", "SavePDFStreamThread ::: " + e.getMessage());
            }

        }
    }

    public interface ProgressListener {
        public boolean onProgress(int progress);
    }
}
