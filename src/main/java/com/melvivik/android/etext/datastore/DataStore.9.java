package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.BookIcon;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Chapter.ChapterList;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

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
            
    private boolean downloadMediaAssets(List<Region> links, int userBookId, int chapterId, int startPage, int endPage, String mediaSize, ActiveBook activeBook, ProgressListener progressListener,RunningTaskChecker taskchecker) {
    	Boolean downloadSuccessStatus = true;
    	double sizeOfAllAssets = 0;
    	double downloadedSize = 0;
    	String PROD_DOWNLOADHTML_URL = "http://media-live.example/ebook/downloadhtml?htmlURL=";
    	String CERT_DOWNLOADHTML_URL = "http://media-test.example/ebook/downloadhtml?htmlURL=";
    	
        final PearsonWebService webService = application.getWebService();  
        try{
        	sizeOfAllAssets = Double.valueOf(mediaSize);
        	sizeOfAllAssets = (sizeOfAllAssets * 1024 * 1024);
        } catch(Exception e){}        
        for (final Region link : links) 
	    {
        	String contentType="";        	
           	String unzipfilepath="",zipfilepath="";        	
        	String fileUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());        
        	// Only these link types are downloaded; .mov files of type 13 are skipped
        	if((link.getLinkTypeId() == 15 || link.getLinkTypeId() == 12 ||
        			link.getLinkTypeId() == 1 || link.getLinkTypeId() == 4 || link.getLinkTypeId() == 7 || 
        			link.getLinkTypeId() == 9 || 
        			(link.getLinkTypeId() ==  13 && !fileUrl.contains(".mov")) ))
        	{    		
	    		if(link.getDownloadable() == null)
	    			continue;
	    		if(!link.getDownloadable().equals("Y"))
	    			continue;	    		
		    	final HttpHead httpHead = new HttpHead(fileUrl);
		    	final PearsonWebService.StreamRequestResult headresponse = webService.isolatedWebQuery(httpHead);
		    	
		    	int statuscode = 0;
		    	if(headresponse.response != null){
		    		statuscode =  headresponse.response.getStatusLine().getStatusCode();   
		        	if (statuscode >= 300 && statuscode <= 305)
		        	{        		
			            /* Server returned a redirect, so query again to get the content type */
		        		final HttpHead httpHead2 = new HttpHead(fileUrl);
		        		final PearsonWebService.StreamRequestResult webquery2 = webService.webQuery(httpHead2);		        		
		        		if(webquery2.response != null){
			            	Header hearder2 = webquery2.response.getFirstHeader("Content-Type");
			            	contentType = hearder2.getValue();
		        		}		            
		        	}
		        	else{		        		
		        		Header hearder2 = headresponse.response.getFirstHeader("Content-Type");
		        		contentType = hearder2.getValue();
		        	}
		    	}
		        
		        if (contentType != null && !contentType.isEmpty() && contentType.startsWith("text/html")) 
		        {	        	
			        InputStream stream = null;
			        String downloadUrl = "";
			        String folderName =  "offlinemedia";
			        File contextDir = application.getDir(folderName, application.MODE_PRIVATE);
			        downloadUrl = link.getDownloadUrl();
			        String extension = "";
			        if(downloadUrl != null && !downloadUrl.isEmpty())
			        	extension = downloadUrl.substring(downloadUrl.lastIndexOf(".") + 1);
			        else
			        	extension = "zip";
			        String newlocation = link.getRegionId()+ "." + extension;
			        zipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + newlocation;	        
			        unzipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + link.getRegionId();			        
			        final File file = new File(zipfilepath);			       
			        if(downloadUrl == null || downloadUrl.isEmpty())
			        {		        
				        if(application.isProduction())
				        	downloadUrl = PROD_DOWNLOADHTML_URL + fileUrl+"&folderName=" +link.getRegionId();
				        else
				        	downloadUrl = CERT_DOWNLOADHTML_URL + fileUrl+"&folderName=" +link.getRegionId();		        	
			        }		        
			        boolean downloadedSuccessfully = true;       
			        try {		        		
					   	 final HttpGet httpGet = new HttpGet(downloadUrl);
					   	 final PearsonWebService.StreamRequestResult streamrequest = webService.webQuery(httpGet);
					   	 stream = streamrequest.contents;
					   	 } catch(Exception e){
					   		 
					   	 }
		        	InputStream inputStream = stream;
		        	
				    if (inputStream != null) 
				    {
				    	BufferedInputStream inBuff = new BufferedInputStream(inputStream);
				    	FileOutputStream out= null;		  
				    	File temp;
					        try 
					        {
					        	if (!file.getParentFile().exists()) 
					        	{				        		
					        		createDir(file.getParentFile());
					        	}			        
					        	temp = File.createTempFile("bnr",null,contextDir);			        
					            Log.d("Reader DataStore", "MediaDownloadTask: Saving file: " + zipfilepath);
					            out = new FileOutputStream(temp);
					            final byte[] buf = new byte[8192];
					            int len;
					            while ((len = inBuff.read(buf)) != -1) 
					            {
					            	if(taskchecker.IsTaskCancelled()){
					            		Log.d("Reader DataStore","Task Cancelled");
					            		return false;
					            	}
					                out.write(buf, 0, len);
				            		downloadedSize += len;
				            		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
					            	if (progressListener == null || progressListener.onProgress(progress)) 
					            		continue;
					            	else 
					            		break;        
					            }
					            if (len == -1) 
					            {	
					            	out.close();					            	
					            	Log.d("Reader DataStore", "Media file downloaded successfully. size: " +temp.length());
					            	temp.renameTo(file);
					            }
					            else 
					            {
					            	return false;
					            }
					        } catch (IOException e1) {
					        	downloadedSuccessfully = false;
					            Log.e("Reader DataStore", "MediaDownloadTask: Error downloading a file from url: " + fileUrl, e1);
					     	} catch (Exception e1) {
					     		downloadedSuccessfully = false;
					     		Log.e("Reader DataStore", "Error in MediaDownloadTask", e1);
						    } 
				    	if (inBuff != null) 
				    	{
				            try 
				            {
				                inBuff.close();
				            } 
				            catch (IOException e)
				            {
				                Log.e("Reader DataStore", "MediaDownloadTask: Error closing the stream", e);	                
				            } catch (Exception e1) {
				            	Log.e("Reader DataStore", "Error in closing the stream", e1);
				            }	            
				        }
				        if(downloadedSuccessfully)
				        {   
				        	unzip(zipfilepath,unzipfilepath,fileUrl);
				        }
				    }
				    else
				    {
				    	if (progressListener != null) 
				    	{
				    		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
				    		if (!progressListener.onProgress(progress)) {
				    			return false;
				    		} 
				    	} 
				    	if (isOffline())
				    	{	
				    		return false;
				    	}
				    }
		        }
		        else
		        {				
		        	    String folderName =  "offlinemedia";
				        File contextDir = application.getDir(folderName, application.MODE_PRIVATE);
				        String extension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);		        
				        String newlocation = link.getRegionId()+ "." + extension;
				        zipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + newlocation;
				        final File file = new File(zipfilepath);		        
				        InputStream stream = null;	        
				        try {		        		
						   	 final HttpGet httpGet = new HttpGet(fileUrl);
						   	 final PearsonWebService.StreamRequestResult streamrequest = webService.webQuery(httpGet);
						   	 stream = streamrequest.contents;
					   	 } catch(Exception e){
					   		 
					   	 }
				        InputStream inputStream = stream;				        
				        if (inputStream != null) 
				        {
				        	BufferedInputStream inBuff = new BufferedInputStream(inputStream);
					        File temp;
					        FileOutputStream out= null;
					        try 
					        {
					            if (!file.getParentFile().exists()) 
					            {				        		
					            	createDir(file.getParentFile());
					            }			        
					            temp = File.createTempFile("bnr",null,contextDir);			        
					            Log.d("Reader DataStore", "MediaDownloadTask: Saving file: " + zipfilepath);
					            out = new FileOutputStream(temp);
					            final byte[] buf = new byte[8192];
					            int len;
					            while ((len = inBuff.read(buf)) != -1) 
					            {
					            	if(taskchecker.IsTaskCancelled()){
					            		Log.d("Reader DataStore","Task Cancelled");
					            		return false;
					            	}
					                out.write(buf, 0, len);
				            		downloadedSize += len;
				            		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
					            	if (progressListener == null || progressListener.onProgress(progress)) 
					            		continue;
					            	else 
					            		break;        
					            }
					            if (len == -1) 
					            {
					            	out.close();
					            	Log.d("Reader DataStore", "Media file downloaded successfully. size: " +temp.length());
					            	temp.renameTo(file);
					            }
					            else 
					            {
					            	return false;
					            }
					        }
					        catch (IOException e1) {
					            Log.e("Reader DataStore", "MediaDownloadTask: Error downloading a file from url: " + fileUrl, e1);
					     } catch (Exception e1) {
						    	Log.e("Reader DataStore", "Error in MediaDownloadTask", e1);
						    } 
					
					        if (inBuff != null) 
					        {
					            try 
					            {
					                inBuff.close();
					            } 
					            catch (IOException e)
					            {
					                Log.e("Reader DataStore", "MediaDownloadTask: Error closing the stream", e);	                
					            }
					            catch (Exception e1)
					            {
					            	Log.e("Reader DataStore", "Error in closing the stream", e1);
					            }
					            }
				            } 
				        else
				        {
				        	if (progressListener != null) 
				        	{
				        		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
				        		if (!progressListener.onProgress(progress)) {
				        			return false;
				        		}
				        	}
				        	if (isOffline())
				        	{	
				        		return false;
				        	}
				        }			        
	          }
        	}
	    }
        
    	updateOfflineMediaStatus(activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId(), activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPage, endPage, OfflineStatus.FullyDownloaded);
    	return downloadSuccessStatus;
    } 
    
    public void unzip(String filepath,String destination,String fileUrl)
    {
    	try{
			FileInputStream fin = new FileInputStream(filepath);			
			ZipInputStream zin = new ZipInputStream(fin);			
			ZipEntry ze = null;			
			String destinationPath = new File(destination).getCanonicalPath() + File.separator;
			while ((ze = zin.getNextEntry()) != null) 
			{
				String dirname = ze.getName();
	    	    Log.d("Reader DataStore", "Unzipping:"+dirname+" at "+destination);
				File newFile = new File(destination,dirname);
				// Skip entries that would end up outside the destination folder
				if (!newFile.getCanonicalPath().startsWith(destinationPath))
				{
					continue;
				}
				if (ze.isDirectory()) 
				{
					hanldeDirectory(dirname,destination);
				}
				else			
				{			
					if (!newFile.getParentFile().exists()) 
		        	{				        		
						createDir(newFile.getParentFile());
		        	}			        
					FileOutputStream fout = new FileOutputStream(destination + "/" + dirname);			
					BufferedOutputStream bufout = new BufferedOutputStream(fout);
					byte[] buffer = new byte[1024];
					int read = 0;			
					while ((read = zin.read(buffer)) != -1) 
					{
						bufout.write(buffer, 0, read);
					}			
					zin.closeEntry();
					bufout.close();
		            fout.close();
			   }
			}
			zin.close();
			Log.d("Reader DataStore", "Unzipping complete. path :  "+destination);
    	}
    	catch(Exception e){
    		Log.d("Reader DataStore", "Unzipping failed");
    		try {
    			File zpath = new File(filepath);
    			File upath = new File(destination);
    			deleteDirRecursive(zpath);
    			deleteDirRecursive(upath);
    		} catch(Exception e1){}
    		e.printStackTrace();    		
    	}
    }
    
    private void createDir(File dir) 
    {
        if (dir.exists()) 
        {
            return;
        }
        if (!dir.mkdirs()) 
        {
        	throw new RuntimeException("Can not create dir " +dir);
        }
    }
    
    public void hanldeDirectory(String dir,String destination)
   	{
   		File f = new File(destination, dir);
   		if (!f.isDirectory()) 
   		{
   			f.mkdirs();
   		}
   	}
    
    public Boolean isMediaAvailableOffline(Region link,int userBookId, ActiveBook activeBook, int chapterId)
    {
		String folderName =  "offlinemedia";
        File contextDir = application.getDir(folderName, application.MODE_PRIVATE);
        String fileUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        String extension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
        String contentType = "";
        contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 
        if (contentType != null && !contentType.isEmpty() && contentType.startsWith("text/html"))
        	extension = "zip";
        String newlocation = link.getRegionId()+ "." + extension;
        String zipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + newlocation;				        		 			        
        final File file = new File(zipfilepath);
    	if(file.exists())
    		return true;
    	else
    		return false;    
    }
    
    private void downloadBookIcons(ActiveBook activeBook) {
    	
    	// Download book icons
    	BookIconList bookIconList = getBookIconList(activeBook);
    	    	
    	if (bookIconList != null) {
    		long bookId = activeBook.getUserBook().getBook().getBookId();
	        
	        // Delete any existing book icons for this book
	        String bookIconTableName = "bookicon";
	        String bookIconWhereClause = "bookid=?";
	        String[] bookIconWhereValues = new String[] { Long.toString(bookId) };
	        userDatabase.delete(bookIconTableName, bookIconWhereClause, bookIconWhereValues);
    	
    		// Insert the book icons into the database
	        userDatabase.beginTransaction();
	        for (BookIcon bookIcon : bookIconList.getBookIconList()) {    	        	
	        	ContentValues contentValues = new ContentValues();
	        	contentValues.put("bookid", bookId);
	        	contentValues.put("imagetypeid", bookIcon.getIconTypeId());
	        	contentValues.put("imagepath", bookIcon.getImagePath());	            	
            	userDatabase.insert(bookIconTableName, null, contentValues);
	        }
	        userDatabase.setTransactionSuccessful();
    		userDatabase.endTransaction();
	        
	        // Download book icon images
	        for(BookIcon bookIcon : bookIconList.getBookIconList()) {
	        	String imagePath = bookIcon.getImagePath();
	        	if (!imagePath.contains("http://"))
	        		imagePath = "http://" + imagePath;
				SimpleImageDownloader.getInstance().downloadImage(imagePath, true);
	        }
    	}
	}   
    
    private void updateTwoPageAndPortraitSettings(int userBookId, TabletFeatures tabletFeatures) {
    	
    	ContentValues contentValues = new ContentValues();                    
		contentValues.put("hastwopageview", tabletFeatures.hasTwoPageView() ? 1 : 0);
		contentValues.put("hasportraitview", tabletFeatures.hasPortraitView() ? 1 : 0);
		
		String tableName = "userbook";
		String whereClause = "_id=?";
		String[] whereValues = new String[] { Integer.toString(userBookId) };
		
		if (userDatabase.update(tableName, contentValues, whereClause, whereValues) > 0) {
			Log.d("Reader DataStore", "updated two-page and portrait settings for userBookId=" + userBookId);
		} else {
			Log.d("Reader DataStore", "could not update two-page and portrait settings for userBookId=" + userBookId);
		}
    }
    
	protected void updateOfflineChapterStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineStatus) {
		
		String tableName = "offlinechapter";
		String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
		String[] whereValues = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) };
		
		Cursor cursor = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);
		ContentValues contentValues = new ContentValues();                    
		contentValues.put("offlinestatus", offlineStatus.ordinal());
		
        if(cursor.moveToFirst()) {
    		
        	// This offline chapter data already exists, so update the offline status value in this record
        	
        	userDatabase.update(tableName, contentValues, whereClause, whereValues);        	
        }
        else {
        	
        	// This offline chapter data does not exist, so insert a new record
        	
        	contentValues.put("bookid",bookId);
        	contentValues.put("bookeditionid", bookEditionId);
        	contentValues.put("globalbookid", globalBookId);
        	contentValues.put("chapterid", chapterId);
		    contentValues.put("startpageorder", startPageOrder);
		    contentValues.put("endpageorder", endPageOrder);
        	
        	userDatabase.insert(tableName, null, contentValues);
        }
		
		cursor.close(); 	
	}
	
	protected void updateOfflineMediaStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineStatus) {
		String tableName = "offlinemedia";
		String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
		String[] whereValues = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) };
		
		Cursor cursor = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);
		ContentValues contentValues = new ContentValues();                    
		contentValues.put("offlinestatus", offlineStatus.ordinal());
		
        if(cursor.moveToFirst()) {
        	// This offline media data already exists, so update the offline status value in this record
        	
        	userDatabase.update(tableName, contentValues, whereClause, whereValues);        	
        }
        else {
        	// This offline media data does not exist, so insert a new record
        	
        	contentValues.put("bookid",bookId);
        	contentValues.put("bookeditionid", bookEditionId);
        	contentValues.put("globalbookid", globalBookId);
        	contentValues.put("chapterid", chapterId);
		    contentValues.put("startpageorder", startPageOrder);
		    contentValues.put("endpageorder", endPageOrder);
        	
        	userDatabase.insert(tableName, null, contentValues);
        }
		
		cursor.close(); 	
	}
	
	public Course loadCourse(long bookId,int bookedictionId) {
		final String tableName = "course";
		final String whereClause = "bookid = ? AND bookeditionid= ?";
        final String[] whereValues = {bookId+"",bookedictionId+""};
		Cursor results = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);

		Course course = null;
		if(results.moveToFirst())
		{
			course = new Course();
			course.setCourseId(getInt(results, "courseid"));
			course.setDisplayCourseId(getString(results,"displaycourseid"));
			course.setCourseName(getString(results,"name"));
			course.setSectionName(getString(results,"sectionname"));
			course.setInstructorFirstName(getString(results,"instructornamefirst"));
			course.setInstructorLastName(getString(results,"instructornamelast"));
			course.setCourseUserId(getInt(results, "courseuserid"));
			course.setScenario(getInt(results, "coursescenarioid"));
		}
		results.close();
		return course;		
	}
	
	private void saveCourse(Course course,long bookId,int bookedictionId) {
		
		final String tableName = "course";
		final String whereClause = "bookid = ? AND bookeditionid= ?";
        final String[] whereValues = {bookId+"",bookedictionId+""};
		Cursor results = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);

		ContentValues values = new ContentValues(1);
		values.put("courseid", course.getCourseId());
		values.put("displaycourseid", course.getDisplayCourseId());
		values.put("bookid", bookId);
		values.put("bookeditionid", bookedictionId);
		values.put("name", course.getCourseName());
		values.put("sectionname", course.getSectionName());
		values.put("instructornamefirst", course.getInstructorFirstName());
		values.put("instructornamelast", course.getInstructorLastName());
		values.put("courseuserid",course.getCourseUserId());
		values.put("coursescenarioid",course.getScenario());
		
		if (results.moveToFirst())
		{
			userDatabase.update(tableName, values, whereClause, whereValues);
		}
		else
		{			
			userDatabase.insert(tableName, null, values);		
		}
	}
	
	public ChapterList getChapterList(UserBook userBook) 
	{	
		final ChapterList chapterList = loadChapters(userBook);
		if (chapterList == null) {
			// Not stored yet, so fetch and store it (skipped while offline)
			fetchChapterList(userBook);
		}
		
        return chapterList;
	}
	
	private ChapterList loadChapters(UserBook userBook) 
	{
		ChapterList chapterList = null;
        if (userBook != null) 
        {
            DataStoreBook book = userBook.getBook();
            if (book != null) 
            {
                long bookId = book.getBookId();
                int bookEditionId = book.getBookEditionId();
                
                final String tableName = "chapter";
                String[] chapterColumns = {"_id","name","_numberofpages","startpageorder","endpageorder"};
                final String whereClause = "bookid = ? AND bookeditionid = ?";
                final String[] whereValues = {Long.toString(bookId), Integer.toString(bookEditionId)};
                final Cursor cursor = authorDatabase.query(tableName, chapterColumns, whereClause, whereValues, null, null, null);

                if(cursor.moveToFirst())                	
                {
                	chapterList = new ChapterList();
                    do 
                    {
                        final Chapter chapter = new Chapter();
                        chapter.setChapterId(cursor.getInt(cursor.getColumnIndex("_id")));
                        chapter.setName(cursor.getString(cursor.getColumnIndex("name")));
		                chapter.setStartPageOrder(cursor.getInt(cursor.getColumnIndex("startpageorder")));
		                chapter.setEndPageOrder(cursor.getInt(cursor.getColumnIndex("endpageorder")));
                        chapterList.addChapter(chapter);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        return chapterList;
	}
	
	 private ChapterList fetchChapterList(UserBook userBook) 
	 {
		 ChapterList chapterList = null;
		 if (isOffline()) 
		 {
			 return null;
         }
	     chapterList = application.getWebService().fetchChapters(userBook);
	     // Store the fetched chapter list for this book
	     if (userBook != null) 
	     {
	         DataStoreBook book = userBook.getBook();
	    	 if (book != null) 
	    	 {
	             String bookId = Long.toString(book.getBookId());
	             String bookEditionId = Integer.toString(book.getBookEditionId());
	             saveChapterList(chapterList, bookId, bookEditionId);
	         }
	     }
	     return chapterList;        
	 }
	 
}
