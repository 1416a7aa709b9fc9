package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.PearsonWebService.StreamRequestResult;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//Guice Singleton
@Singleton
public class DataStore {

    private SQLiteDatabase authorDatabase = null;
    
    private SQLiteDatabase userDatabase = null;

    private PearsonApplication application;

    private boolean offline = false;

    
    public enum OfflineStatus {
        NotDownloaded, PartiallyDownloaded, FullyDownloaded;
    }
    
    public void saveChapterList(Chapter.ChapterList chapterList, String bookId, String bookEditionId) {

        if (chapterList == null || chapterList.getChapters().isEmpty()) {
            Log.d("Pearson DataStore", "ChapterList is null");

        } else {
            authorDatabase.beginTransaction();
            try {
                String table = "chapter";

                // delete the existing chapter list first
                String whereClause = "bookid = ? AND bookeditionid = ?";
                String whereArgs[] = { bookId, bookEditionId };
                authorDatabase.delete(table, whereClause, whereArgs);

                // insert new list now
                List<Chapter> list = chapterList.getChapters();
                for (Chapter chapter : list) {
                    ContentValues values = new ContentValues();
                    values.put(BaseColumns._ID, chapter.getChapterId());
                    values.put("bookid", bookId);
                    values.put("bookeditionid", bookEditionId);
                    values.put("name", chapter.getName());
                    values.put("startpageorder", chapter.getStartPageOrder());
                    values.put("endpageorder", chapter.getEndPageOrder());
                    values.put("startpageid", chapter.getStartPageId());
                    values.put("endpageid", chapter.getEndPageId());
                    values.put("_numberofpages", chapter.getEndPageOrder() - chapter.getStartPageOrder() + 1);
                    float chapterMediaSize = chapter.getMediaSize()/1024/1024.0F;
                    float chapterPagesSize = chapter.getPagePdfSize()/1024/1024.0F;
                    String sChapterMediaSize = String.format(Locale.US,"%.2f",chapterMediaSize); 
                    String sChapterPagesSize = String.format(Locale.US,"%.2f",chapterPagesSize);
                    values.put("mediasize", sChapterMediaSize);
                    values.put("pagepdfsize", sChapterPagesSize);
                    authorDatabase.insert(table, null, values);
                }

                authorDatabase.setTransactionSuccessful();
            } finally {
                authorDatabase.endTransaction();
            }
        }
    }

    public Map<Integer, OfflineStatus> getChaptersAvailableOffline(long bookId, int bookEditionId, int userBookId) {
        Map<Integer, OfflineStatus> chaptersAvailableOffline = null;

        String table = "offlinechapter";
        String[] columns = { "chapterid", "startpageorder",
                "endpageorder", "offlinestatus" };
        String selection = "bookid = ? AND bookeditionid = ?";
        String selectionArgs[] = { (bookId + ""), (bookEditionId + "") };
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            chaptersAvailableOffline = new HashMap<Integer, OfflineStatus>();
            do {
                int chapterId = getInt(c, "chapterid");
                int startPage = getInt(c, "startpageorder");
                int endPage = getInt(c, "endpageorder");
                int statusIndex = getInt(c, "offlinestatus");
                OfflineStatus status = OfflineStatus.values()[statusIndex];

                OfflineStatus finalStatus = OfflineStatus.NotDownloaded;
                if (status == OfflineStatus.FullyDownloaded) {
                    OfflineStatus downloadStatus = areAllChapterPagesDownloaded(userBookId, startPage, endPage);
                    if (downloadStatus == OfflineStatus.FullyDownloaded) {
                        finalStatus = OfflineStatus.FullyDownloaded;
                    } else if (downloadStatus == OfflineStatus.PartiallyDownloaded) {
                        finalStatus = OfflineStatus.PartiallyDownloaded;
                    } else {
                        finalStatus = OfflineStatus.NotDownloaded;
                    }

                } else if (status == OfflineStatus.PartiallyDownloaded) {
                    finalStatus = OfflineStatus.PartiallyDownloaded;
                }

                chaptersAvailableOffline.put(chapterId, finalStatus);
            } while (c.moveToNext());
        }

        c.close();
        return chaptersAvailableOffline;
    }

    public Map<Integer, OfflineStatus> getMediaAvailableOffline(long bookId, int bookEditionId, int userBookId) {
        Map<Integer, OfflineStatus> mediaAvailableOffline = null;

        String table = "offlinemedia";
        String[] columns = { "chapterid", "startpageorder",
                "endpageorder", "offlinestatus" };
        String selection = "bookid = ? AND bookeditionid = ?";
        String selectionArgs[] = { (bookId + ""), (bookEditionId + "") };
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            mediaAvailableOffline = new HashMap<Integer, OfflineStatus>();
            do {
                int chapterId = getInt(c, "chapterid");
                int statusIndex = getInt(c, "offlinestatus");
                OfflineStatus finalStatus = OfflineStatus.values()[statusIndex];
                mediaAvailableOffline.put(chapterId, finalStatus);
            } while (c.moveToNext());
        }

        c.close();
        return mediaAvailableOffline;
    }

    public boolean isChapterMediaAvailableOffline(int chapterId, long bookId, int bookEditionId) {
        Boolean result = false;

        String table = "offlinemedia";
        String[] columns = { "chapterid", "offlinestatus" };
        String selection = "chapterid = ? AND bookid = ? AND bookeditionid = ?";
        String selectionArgs[] = { (chapterId + ""), (bookId + ""), (bookEditionId + "") };
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            int statusIndex = getInt(c, "offlinestatus");
            OfflineStatus finalStatus = OfflineStatus.values()[statusIndex];
            if (finalStatus == OfflineStatus.FullyDownloaded) {
                result = true;
            }
        }

        c.close();

        return result;
    }

    private OfflineStatus areAllChapterPagesDownloaded(int userBookId, int startPage, int endPage) {
        String cache = "pages";
        File cacheDir = application.getDir(cache, 0);
        String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

        boolean zeroPagesDownloaded = true;
        boolean allPagesDownloaded = true;

        for (int pageNumber = startPage; pageNumber <= endPage; ++pageNumber) {
            String path = pathPrefix + pageNumber;
            File pdfFile = new File(path);
            if (pdfFile.exists()) {
                zeroPagesDownloaded = false;
                Log.d("Pearson DataStore", "page exists offline  " + pageNumber);
            } else if (!zeroPagesDownloaded) {
                return OfflineStatus.PartiallyDownloaded;
            } else {
                allPagesDownloaded = false;
            }
        }

        if (zeroPagesDownloaded) {
            return OfflineStatus.NotDownloaded;
        } else if (allPagesDownloaded) {
            return OfflineStatus.FullyDownloaded;
        } else {
            return OfflineStatus.PartiallyDownloaded;
        }
    }
    
    private HashSet<Integer> getChapterPagesNotDownloaded(int userBookId, int startPage, int endPage) {

        String cache = "pages";
        File cacheDir = application.getDir(cache, 0);
        String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

        HashSet<Integer> missedpagenos = new HashSet<Integer>();

        for (int pageNumber = startPage; pageNumber <= endPage; ++pageNumber) {
            String path = pathPrefix + pageNumber;
            File pdfFile = new File(path);
            if (!pdfFile.exists()) {
                Log.d("Pearson DataStore", "Page missed to downloaded for offline" + pageNumber);
                missedpagenos.add(pageNumber);

            }
        }
        
        return missedpagenos;
    }

    public boolean downloadPagesForChapter(ActiveBook activeBook, int chapterId,
            ProgressListener progressListener, int startPage, int endPage) throws PearsonException {
        boolean result = false;

        DataStoreBook book = activeBook.getUserBook().getBook();
        long bookId = book.getBookId();
        int bookEditionId = book.getBookEditionId();
        int courseId = activeBook.getActiveCourse().getCourseId();

        ActiveBook tempActiveBook = application.getCurrentBook();
        application.setCurrentBook(activeBook);

        if (startPage > -1 && endPage > -1) {
            
            String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND chapterId=?"; 
            String[] whereArgs = new String[4];
            whereArgs[0] = Long.toString(bookId);
            whereArgs[1] = Integer.toString(bookEditionId);
            whereArgs[2] = Integer.toString(courseId);
            whereArgs[3] = Integer.toString(chapterId);
            userDatabase.delete("pagecache",whereClause,whereArgs);
            
            int userBookId = activeBook.getUserBook().getUserBookId();
            updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPage,
                    endPage, OfflineStatus.PartiallyDownloaded);
            
            result = downloadPages(activeBook, startPage, endPage, progressListener);
            OfflineStatus downloadStatus = areAllChapterPagesDownloaded(userBookId, startPage, endPage);
           
            Log.d("Pearson DataStore", "downloadStatus  " + downloadStatus);
            
            if(downloadStatus == OfflineStatus.PartiallyDownloaded && (!isOffline())){
                
                HashSet<Integer> pagesnotdownloaded = getChapterPagesNotDownloaded(userBookId, startPage, endPage);
                    
                if(pagesnotdownloaded !=null && !pagesnotdownloaded.isEmpty()){
                    
                    for(int pageno :pagesnotdownloaded){
                        
                        result = downloadPages(activeBook, pageno, pageno, progressListener);
                        
                        if(!result){
                            break;
                        }
                        
                    }
                    
                    downloadStatus = areAllChapterPagesDownloaded(userBookId, startPage, endPage);
                    Log.d("Pearson DataStore", "Download Status after Re-download attempt:" + downloadStatus);
                    
                }
                    
            }
            
            if (downloadStatus != OfflineStatus.NotDownloaded) {
                updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPage,
                        endPage, downloadStatus);
            }
        }

        PearsonWebService webService = application.getWebService();
        Course course = null;
        if(webService != null && tempActiveBook != null && tempActiveBook.getUserBook() != null){
            course = webService.getCourse(tempActiveBook.getUserBook(), tempActiveBook.getUserBook().getLastAccessedCourseId());
        }
        
        if(course!=null){
            Log.d("Pearson DataStore", "changing original activecourse in activebook on chapter download");
            tempActiveBook.getActiveCourse().setCourseId(course.getCourseId());
            tempActiveBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
            tempActiveBook.getActiveCourse().setScenario(course.getScenario());
            tempActiveBook.getActiveCourse().setPlatform(course.getPlatform());
        }
        
        
        application.setCurrentBook(tempActiveBook);
        
        return result;
    }

    protected boolean downloadPages(ActiveBook activeBook, int startPage, int endPage,
            ProgressListener progressListener) throws PearsonException {
        long t1 = System.currentTimeMillis();

        boolean allPagesDownloaded = true;

        PearsonWebService webService = application.getWebService();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        int userBookId = activeBook.getUserBook().getUserBookId();
        int courseId = activeBook.getActiveCourse().getCourseId();

        String cache = "pages";
        File cacheDir = application.getDir(cache, 0);
        String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";
        // comma separated page list, e.g. 5,6,7
        StringBuffer pageRange = new StringBuffer(startPage + "");
        for (int i = 1; i <= (endPage - startPage); ++i) {
            pageRange = pageRange.append(",").append(startPage + i);
        }

        // download pdfs
        // first fetch page metadata for the range
        long t7 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "pre processing time " + (t7 - t1));
        Page.PageList chapterPages = webService.fetchPages(activeBook, pageRange.toString());
        long t8 = System.currentTimeMillis();
        
        Log.d("Pearson DataStore", "fetchPageForChapter " + (t8 - t7));
        long totalPDFdownloadTime = 0;
        if (chapterPages != null) {
            for (Page page : chapterPages.getPages()) {
                // save page meta data
                savePageToDB(bookId, bookEditionId, courseId, page.getAbsolutePageNumber(), page);

                // download pdf
                String path = pathPrefix + page.getAbsolutePageNumber();
                File pdfFile = new File(path);
                if (!pdfFile.exists()) {
                    Log.d("Pearson DataStore", "Pdf caching start in for page " + page.getAbsolutePageNumber());
                    long t3 = System.currentTimeMillis();
                    StreamRequestResult pdfFetchResult = webService.fetchPdfForPage(activeBook, page);
                    long t4 = System.currentTimeMillis();
                    totalPDFdownloadTime += (t4 - t3);
                    Log.d("Pearson DataStore", "pdf download time " + (t4 - t3));

                    if (pdfFetchResult != null && pdfFetchResult.success) {
                        // cache the pdf on a low priority background thread
                        Thread pdfThread = new SavePDFStreamThread(pdfFetchResult, page.getAbsolutePageNumber());
                        pdfThread.setPriority(Thread.MIN_PRIORITY);
                        pdfThread.start();
                        
                    } else {
                        if (isOffline()) {
                            throw new PearsonException("Connectivity lost while chapter download");
                        }
                    }

                    if (progressListener != null
                            && !progressListener.onProgress((((page.getAbsolutePageNumber() - startPage + 1) * 60) / ((endPage - startPage) + 1)) + 40)) {
                        return false;
                    }
                }
            }
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        long t5 = System.currentTimeMillis();
        // download links
        List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());
        if (links != null) {
            boolean Iss11course = false;
            
            if(activeBook.getActiveCourse().getScenario() ==11 || activeBook.getActiveCourse().getScenario() ==88){
                Iss11course =true;
            }
            
            saveLinks(links, bookId, bookEditionId, startPage, endPage,Iss11course);
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        long t6 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "fetchLinksForChapter " + (t6 - t5));

        long t2 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "downloadPages " + (t2 - t1));
        Log.d("Pearson DataStore", "totalPDFdownloadTime " + (totalPDFdownloadTime));
        Log.d("Pearson DataStore", "returning from downloadPages " + allPagesDownloaded);
        return allPagesDownloaded;
    }

    public void deleteOfflineChapter(long bookId, int bookEditionId, int userBookId, long chapterId) {
        // delete pdfs if any
        deletePdfsForChapter(bookId, bookEditionId, userBookId, chapterId);

        // delete entry from tables
        String table = "offlinechapter";
        String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
        String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), Long.toString(chapterId) };
        userDatabase.delete(table, whereClause, whereArgs);
    }

    public void deleteOfflineMedia(long bookId, int bookEditionId, int userBookId, long chapterId) {
        // delete files if any
        deleteMediaForChapter(bookId, bookEditionId, userBookId, chapterId);

        // delete entry from tables
        String table = "offlinemedia";
        String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
        String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), Long.toString(chapterId) };
        userDatabase.delete(table, whereClause, whereArgs);
    }

    protected void deletePdfsForChapter(long bookId, int bookEditionId, int userBookId, long chapterId) {
        String table = "chapter";
        String[] columns = { BaseColumns._ID, "name", "startpageorder",
                "endpageorder" };
        String selection = "bookid = ? AND bookeditionid = ? AND _id = ?";
        String selectionArgs[] = { (bookId + ""), (bookEditionId + ""), (chapterId + "") };
        Cursor c = authorDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            int startPage = c.getInt(c.getColumnIndex("startpageorder"));
            int endPage = c.getInt(c.getColumnIndex("endpageorder"));

            String cache = "pages";
            File cacheDir = application.getDir(cache, 0);
            String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";
            for (int pageNumber = startPage; pageNumber <= endPage; ++pageNumber) {
                String path = pathPrefix + pageNumber;
                File pdfFile = new File(path);
                if (pdfFile.exists()) {
                    pdfFile.delete();
                }
            }
        }

        c.close();
    }

    protected void deleteMediaForChapter(long bookId, int bookEditionId, int userBookId, long chapterId) {
        // media files are stored per user book and chapter
        
        String cache = "offlinemedia";
        File cacheDir = application.getDir(cache, 0);
        String path = cacheDir.getPath() + File.separator + userBookId + File.separator + chapterId;
        try {
            File dir = new File(path);
            deleteDirRecursive(dir);
        } catch (Exception ex) {
        }
    }
    
    public void deleteOfflineMediaForTitle(int userBookId) {
        // media files are stored per user book
        
        String cache = "offlinemedia";
        File cacheDir = application.getDir(cache, 0);
        String path = cacheDir.getPath() + File.separator + userBookId;
        try {
            File dir = new File(path);
            deleteDirRecursive(dir);
        } catch (Exception ex) {
        }
    }

    protected void deleteDirRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteDirRecursive(child);

        fileOrDirectory.delete();
    }

    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Pearson DataStore", "Could not find MD5 digest algorithm", e);
            return null;
        }

        return bytes2hex(digest.digest(s.getBytes()));
    }

    private static char[] hexChars = "0123456789ABCDEF".toCharArray();

    private static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hexChars[(b & 0xf0) >>> 4]).append(hexChars[b & 0x0f]);
        }
        return sb.toString();
    }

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
                
                pdfFetchResult = null;
                absolutePageNumber = 0;                
            } catch (Exception e) {
                Log.e("Pearson DataStore", "SavePDFStreamThread ::: " + e.getMessage());
            }

        }
    }

    public CursorLoader createCursorLoader(int loaderId, Bundle params) {
        CursorLoader loader = DSCursorLoader.createCursorLoader(loaderId, application, params);
        return loader;
    }

    protected int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    protected long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    protected String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    protected float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    protected boolean getBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public interface ProgressListener {
        public boolean onProgress(int progress);
    }

    public boolean isOffline() {
        if (offline) {
            return offline;
        }

        boolean isOnline = false;
        ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                isOnline = true;
            }
        }

        return !isOnline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
    
    public void keepAlive() {
        boolean isOnline = false;
        if (!isOffline()) {
            ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    isOnline = true;
                }
            }
        }
        
        if(isOnline) {
            PearsonWebService webservice = application.getWebService();
            if(webservice!=null) {
                webservice.keepAlive();
            }
        }
    }
}
