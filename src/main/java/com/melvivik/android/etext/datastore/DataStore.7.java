package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.inject.Singleton;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.database.asynctasks.LogoutUser;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DataStore {
    private SQLiteDatabase userDatabase;
    private SQLiteDatabase userAuthDatabase;
    private PearsonApplication application;

    public String[] getUserFullName() {
        SharedPreferences sharedPrefs = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        String[] userName = new String[2];
        userName[0] = sharedPrefs.getString("firstname", "");
        userName[1] = sharedPrefs.getString("lastname", "");

        return userName;
    }

    private void saveCredentials(String username, String password, int userId, String smsUserId, String contentUrl, int userRoleId, String firstName, String lastName){
        if(application.isRumba() && !application.isPowerRumba())
        	password = encryptIt(password);    

        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putInt("userid", userId);
        editor.putString("smsuserid", smsUserId);
        editor.putString("contenturl", contentUrl);
        editor.putString("firstname", firstName);
        editor.putString("lastname", lastName);

        editor.commit();

        String[] columnsToReturn = null;
        String table = "users";
        String selection = "username = ? AND password = ?";
        String[] selectionArgs = {username, password};
        Cursor c = userAuthDatabase.query(table, columnsToReturn, selection, selectionArgs, null, null, null);

        if(!c.moveToFirst()){
            ContentValues cv = new ContentValues();
            cv.put("username", username);
            cv.put("password", password);
            cv.put("userid", userId);
            cv.put("smsuserid", smsUserId);
            cv.put("contenturl", contentUrl);
            cv.put("firstname", firstName);
            cv.put("lastname", lastName);
            userAuthDatabase.insert(table, null, cv);
        }

        String lastAuthHash = generateLastAuthHash(String.valueOf(userId));
        saveLastAuthHash(userId, lastAuthHash);
    }

    protected void saveLastAuthHash(int userId, String lastAuthHash) {
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {Integer.toString(application.getUserId())};
        ContentValues cv = new ContentValues();
        cv.put("lastauthhash", lastAuthHash);
        userAuthDatabase.update(table, cv, whereClause, whereArgs);
    }

    protected String generateLastAuthHash(String salt) {
        Calendar calendar = Calendar.getInstance();
        CharSequence dateChars = DateFormat.format("'AuthSaltPlaceholder'yyyyMMddHH", calendar);
        String dateSuffix = calendar.get(Calendar.MINUTE) > 30 ? "x" : "y";
        String lastAuthHash = DataStore.md5(salt + dateChars.toString() + dateSuffix);
        return lastAuthHash;
    }

    public boolean isLastAuthHashValid() {
        boolean result = false;
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {Integer.toString(application.getUserId())};
        Cursor c = userAuthDatabase.query(table, null, whereClause, whereArgs, null, null, null);
        if (c.moveToFirst()) {
            String lastAuthHashFromDb = getString(c, "lastauthhash");
            String lastAuthHash = generateLastAuthHash(Integer.toString(application.getUserId()));
            if (lastAuthHashFromDb != null && lastAuthHashFromDb.equals(lastAuthHash)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public void saveLaunchURI(Uri launch) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String launchString = "";
        if(launch != null)
            launchString = launch.toString();
        editor.putString("launch uri", launchString);
        editor.commit();
    }

    public Uri loadLaunchURI() {
        Uri launchUri = null;
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);
        String launchString = sharedPreferences.getString("launch uri", "");
        if(!TextUtils.isEmpty(launchString))
            launchUri = Uri.parse(launchString);
        return launchUri;
    }
    
    public void updateLaunchUri(int pageNumber) {
    	Uri launchUri = loadLaunchURI();
    	String scheme = application.getString(R.string.app_launch_url);
    	String host = application.getString(R.string.app_launch_url_host);
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	if (launchUri != null) {
    		String smsUserId = launchUri.getQueryParameter("globaluser");
    		if (!TextUtils.isEmpty(smsUserId))
    			params.add(new BasicNameValuePair("globaluser", smsUserId));
    		String bookId = launchUri.getQueryParameter("book");
    		if (!TextUtils.isEmpty(bookId))
    			params.add(new BasicNameValuePair("book", bookId));
    		String courseId = launchUri.getQueryParameter("course");
    		if (!TextUtils.isEmpty(courseId))
    			params.add(new BasicNameValuePair("course", courseId));
    		String ssokey = launchUri.getQueryParameter("ssokey");
    		if (!TextUtils.isEmpty(ssokey))
    			params.add(new BasicNameValuePair("ssokey", ssokey));
    		String siteid = launchUri.getQueryParameter("siteid");
    		if (!TextUtils.isEmpty(siteid))
    			params.add(new BasicNameValuePair("siteid", siteid));
    	} else {
    		ActiveBook activeBook = application.getCurrentBook();
    		if (activeBook != null) {
    			String smsUserId = application.getDataStore().getSavedSMSUserId();
    			if (!TextUtils.isEmpty(smsUserId))
    				params.add(new BasicNameValuePair("globaluser", smsUserId));
    			long bookId = activeBook.getUserBook().getBook().getBookId();
    			params.add(new BasicNameValuePair("book", Long.toString(bookId)));
    			int courseId = activeBook.getActiveCourse().getCourseId();
    			params.add(new BasicNameValuePair("course", Integer.toString(courseId)));
    		}
    	}
    	params.add(new BasicNameValuePair("pageid", Integer.toString(pageNumber)));
    	try {
    		String uriString = URIUtils.createURI(scheme, "", -1, host, 
    				URLEncodedUtils.format(params, "UTF-8"), null).toString();
    		Uri updatedUri = Uri.parse(uriString);
    		saveLaunchURI(updatedUri);
    	} catch (URISyntaxException e) {
    		Log.e("Pearson DataStore", "Failed to update launchUri");
    	}
    }

    public void saveUserRoleId(int roleTypeId){
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {"" + application.getUserId()};  // this should get the current user from PearsonApplication

        ContentValues cv = new ContentValues();
        cv.put("roletypeid", roleTypeId);

        userAuthDatabase.update(table, cv, whereClause, whereArgs);
    }

    public int getSavedUserId(){
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        return sharedPreferences.getInt("userid", 0);
    }

    public String getSavedSMSUserId(){
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        return sharedPreferences.getString("smsuserid", "");
    }

    public void clearCredentials(){
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("username");
        editor.remove("password");
        editor.remove("userid");
        editor.remove("contenturl");
        editor.remove("firstname");
        editor.remove("lastname");
        editor.remove("launch uri");
        editor.commit();
    }

    public void loginUser(String username, String password, LoginProcessCallback lpc, UserInfo pocUserInfo){
        if(lpc != null){
            if(!isOffline()){
                LoginProcess lp = new LoginProcess(username, password, application.getAppVersion(), lpc, pocUserInfo);
                lp.execute();
            }
            else{
                loginOffline(username, password, lpc);
            }
        }
    }

    private void loginOffline(String username, String password, LoginProcessCallback lpc) {
        String [] credentials = getUserCredentials();

        if(credentials.length == 2 && !TextUtils.isEmpty(credentials[0]) && !TextUtils.isEmpty(credentials[1]) && username.equalsIgnoreCase(credentials[0]) &&
        password.equals(credentials[1]))
        {
            setOffline(true);

            setUserId(application.getUserId());

            lpc.loginProcessCompleted(true);
        }
        else
        {
            String encryptedPassword = password;
            if(application.isRumba() && !application.isPowerRumba())
            	encryptedPassword = encryptIt(password);    
            
        	String[] columnsToReturn = null;
            String table = "users";
            String selection = "username = ? AND password = ?";
            String[] selectionArgs = {username, encryptedPassword};

            Cursor c = userAuthDatabase.query(table, columnsToReturn, selection, selectionArgs, null, null, null);

            if(c.moveToFirst()){
                int userId = c.getInt(c.getColumnIndex("userid"));
                String smsUserId = c.getString(c.getColumnIndex("smsuserid"));
                String contentUrl = c.getString(c.getColumnIndex("contenturl"));
                int userRoleId = c.getInt(c.getColumnIndex("roletypeid"));
                String firstName = c.getString(c.getColumnIndex("firstname"));
                String lastName = c.getString(c.getColumnIndex("lastname"));

                saveCredentials(username, password, userId, smsUserId, contentUrl, userRoleId, firstName, lastName);

                setOffline(true);

                setUserId(application.getUserId());

                lpc.loginProcessCompleted(true);
            }
            else
                lpc.loginProcessCompleted(false);
        }
    }

    public void logoutUser(LogoutUserCallback callback) {
    	if (callback != null) {
	    	setOffline(false);
	    	clearCredentials();
	    	LogoutUser process = new LogoutUser(application.getWebService(), callback, isOffline());
	    	process.execute();
    	}
    }

    public void saveLastLogin(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {Integer.toString(application.getUserId())};

        ContentValues cv = new ContentValues();
        cv.put("lastlogindate", sdf.format(now));

        userAuthDatabase.update(table, cv, whereClause, whereArgs);
    }

    /**
     * Build the values for a row of the page cache.
     * @param p  the page to store.
     * @param courseId  the course ID of the book.
     */
    protected ContentValues createContentValuesForPage(Page p, int courseId) {
        ContentValues cv = new ContentValues();

        cv.put("pageId", p.getPageId());
        cv.put("bookId", p.getBookId());
        cv.put("bookEditionId", p.getBookEditionId());
        cv.put("chapterId", p.getChapterId());
        cv.put("chapterName", p.getChapterName());
        cv.put("absolutePageNumber", p.getAbsolutePageNumber());
        cv.put("printedPageNumber", p.getPrintedPageNumber());
        cv.put("logicalPageNumber", p.getLogicalPageNumber());
        cv.put("thumbnailPath", p.getThumbnailPath());
        cv.put("pdfPath", p.getPdfPath());
        cv.put("isBookmark", (p.isBookmark() ? 1 : 0));
        cv.put("hasAudio", Boolean.toString(p.hasAudio()));
        cv.put("courseid", courseId);
        
        return cv;
    }
    
    public void savePageToDB(long bookId, int bookEditionId, int courseId, int absolutePage, Page page) {
    	String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND absolutePageNumber=?";
    	String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), 
    			Integer.toString(courseId), Integer.toString(absolutePage) };
    	ContentValues cv = createContentValuesForPage(page, courseId);
    	userDatabase.beginTransaction();
    	userDatabase.delete("pagecache", whereClause, whereArgs);
    	long rowId = userDatabase.insert("pagecache", null, cv);
    	if (!application.isInstructor()) {
	    	whereClause = "bookId=? AND bookEditionId=? AND absolutePageNumber=?";
	    	whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId),
	    			Integer.toString(absolutePage) };
	    	cv = new ContentValues();
	    	cv.put("isBookmark", (page.isBookmark() ? 1 : 0));
	    	userDatabase.update("pagecache", cv, whereClause, whereArgs);
    	}
    	userDatabase.setTransactionSuccessful();
    	userDatabase.endTransaction();
    	Log.d("Pearson DataStore", "cached a page with row ID " + rowId);
    }

    protected void saveStream(InputStream in, OutputStream out) {
        final byte[] readBuffer = new byte[1024 * 8];
        int numRead;

        try {
            while ((numRead = in.read(readBuffer)) >= 0) {
                out.write(readBuffer, 0, numRead);
            }
        } catch(FileNotFoundException e) {
            Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
        } catch(IOException e) {
            Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
        }
    }

    /**
     * Use the web service to fetch the PDF contents of a page, then save them to disk.
     * @param absolutePageNumber  the page number to save.
     * @return  true if the contents were saved successfully, false otherwise.
     */
    public boolean cachePagePdf(int absolutePageNumber, PearsonWebService.StreamRequestResult pdfFetchResult, Page fetchedPage, ActiveBook ab){
        if(application.getCurrentBook() == null) {
        	Log.d("Pearson DataStore", "cachePagePdf error: current book is null");
        	if(ab != null && ab.getUserBook() != null)
        		application.setCurrentBook(ab);
        	else
                return false;
        }
        
        ActiveBook currentBook = application.getCurrentBook();
        
        if(pdfFetchResult == null && fetchedPage == null) {
            Log.e("Pearson DataStore", "cachePagePdf error: pdfFetchResult is null");
            return false;
        } else {
            if(pdfFetchResult != null) {
                if(!pdfFetchResult.success && fetchedPage != null) {
                    Log.d("Pearson DataStore", "pdfFetchResult.success is failed but fetchedPage is not null so trying again");
                    pdfFetchResult = application.getWebService().fetchPdfForPage(application.getCurrentBook(), fetchedPage);
                }
                Log.d("Pearson DataStore", "cachePagePdf info: content-length = " + pdfFetchResult.response.getFirstHeader("Content-Length"));
            } else if(fetchedPage != null) {
                Log.d("Pearson DataStore", "fetchedPage is not null");
                if(ab != null)
                    currentBook = ab;
                pdfFetchResult = application.getWebService().fetchPdfForPage(application.getCurrentBook(), fetchedPage);
            }

            if(!pdfFetchResult.success) {
                Log.e("Pearson DataStore", "cachePagePdf error: pdfFetchResult is not successful");
                return false;
            }
        }

        boolean success = true;
        InputStream bufferedPdfStream = new BufferedInputStream(pdfFetchResult.contents);
        Log.d("Pearson DataStore", "cachePagePdf PDF stream fetched successfully for page: " + absolutePageNumber);
        File filesDir = application.getDir("pages", Context.MODE_PRIVATE);
        String path = getPathForPdf(filesDir, currentBook.getUserBook(), absolutePageNumber);

        OutputStream out = null;
        try {
            File file = new File(path);
            FileOutputStream fileOut = new FileOutputStream(file);
            out = application.getEncryptionOutputStream(fileOut);
            Log.d("Pearson DataStore", " file encrypted");
            saveStream(bufferedPdfStream, out);
            Log.d("Pearson DataStore", "cachePagePdf success: file size = " + file.length());
        } catch (FileNotFoundException e) {
            Log.e("Pearson DataStore", "cachePagePdf error: couldn't create the file", e);
            success = false;
        } finally {
            try {
                if(out != null)
                    out.close();
                bufferedPdfStream.close();
            } catch (IOException e) {
                Log.d("Pearson DataStore", "couldn't close streams in saveStream", e);
            }
        }

        return success;
    }

    public void deleteCachedPdfPages(final int userBookId) {
        File cacheDir = application.getDir("pages", Context.MODE_PRIVATE);
        final String prefix = "pdf-" + userBookId + "-";
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File folder, String name) {
                if(name.startsWith(prefix))
                    return true;
                return false;
            }
        };
        File[] pages = cacheDir.listFiles(fileNameFilter);
        for(File page : pages) {
            page.delete();
        }
    }

    private String getPathForPdf(File filesDir, UserBook userBook, int pageNumber){
        return filesDir.getPath() + File.separator + "pdf-" + userBook.getUserBookId() + "-" + pageNumber;
    }

    /**
     * Retrieve a PDF from disk so the UI can render it.
     * @param p  the page to retrieve.
     * @return  the requested PDF, or null if it couldn't be loaded.
     */
    private PDFDocument getPdfForCachedPage(Page p) {
        PDFDocument doc = null;
        Log.d("Pearson DataStore", "Loading page " + p.getPrintedPageNumber() + " / " + p.getAbsolutePageNumber()
                + " from disk...");

        ActiveBook currentBook = application.getCurrentBook();
        if(currentBook != null) {
            File filesDir = application.getDir("pages", Context.MODE_PRIVATE);
            String path = getPathForPdf(filesDir, currentBook.getUserBook(), p.getAbsolutePageNumber());

            InputStream in = null;
            try {
                FileInputStream fileIn = new FileInputStream(path);
                in = application.getDecryptionInputStream(fileIn);
                doc = new PDFDocument(in, null);
                in.close();
            } catch (Exception e) {
                Log.d("Pearson DataStore", "Couldn't load cached PDF from disk: " + e);
            } catch (OutOfMemoryError e) {
                Log.wtf("Pearson DataStore", "Ran out of memory while trying to load cached PDF from disk: " + e);
                doc = null;
            }
        }
        return doc;
    }

    public void downloadCoverArt(ActiveBook activeBook) {
        try {
            File filesDir = getCoverPageFile(activeBook);

            if(!filesDir.exists() && !isOffline()) {
                PearsonWebService.StreamRequestResult result = application.getWebService().fetchCoverArt(activeBook);

                if(result.success) {
                    Log.d("Pearson DataStore", "successfully requested cover page, attempting to save");
                    InputStream bufferedPdfStream = new BufferedInputStream(result.contents);

                    FileOutputStream fileOut = null;
                    OutputStream out = null;
                    try {
                        fileOut = new FileOutputStream(filesDir);
                        out = application.getEncryptionOutputStream(fileOut);
                        saveStream(bufferedPdfStream, out);
                    } catch (FileNotFoundException e1) {
                        Log.e("Pearson DataStore", "File not found for cover page", e1);
                    } finally {
                        try {
                            if(out != null)
                                out.close();
                            else if (fileOut != null)
                                fileOut.close() ;
                            bufferedPdfStream.close();
                        } catch (IOException e) {
                            Log.e("Pearson DataStore", "couldn't close streams after cover art fetch", e);
                        }
                    }
                } else {
                    Log.d("Pearson DataStore", "request for cover page failed");
                }

            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public PDFDocument getCoverPage(ActiveBook book) {
        File filesDir = getCoverPageFile(book);

        PDFDocument doc = null;
        if(filesDir.exists()){
            try {
                FileInputStream fileIn = new FileInputStream(filesDir);
                InputStream in = application.getDecryptionInputStream(fileIn);
                doc = new PDFDocument(in, null);
            } catch (PDFException e) {
                Log.d("Pearson DataStore", "Couldn't load cached cover page PDF from disk: ", e);
                filesDir.delete();
            } catch (FileNotFoundException e) {
                Log.d("Pearson DataStore", "Cover page PDF doesn't exist", e);
            } catch (OutOfMemoryError e) {
                Log.wtf("Pearson DataStore", "Ran out of memory while trying to load the cached cover page PDF from disk: ", e);
            }
        } else {
            Log.d("Pearson DataStore", "Cover page PDF doesn't exist");
        }

        return doc;
    }
}
