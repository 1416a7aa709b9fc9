package com.melvivik.android.etext.datastore;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import java.io.File;
import java.util.List;
import java.util.Map;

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
    
    /**
     * Enumeration representing the permissible Offline statuses.
     *
     */
    public enum OfflineStatus {
        NotDownloaded,
        PartiallyDownloaded,
        FullyDownloaded
    }
    
    /**
     * A listener interface that can be used to supply progress updates for long running 
     * operations such as downloading chapters.
     *
     */
    public interface ProgressListener {
        /**
         * Called periodically during execution of long running operations.  Allows the 
         * consumer of the method that's taking a long time to publish progress to the user.
         * @param percent   An integer representing the percent completeness.
         * @return  Should return false if the long running operation being executed should be canceled.  Otherwise,
         * this method should return true and the operation should continue as normal.
         */
        boolean onProgress(int percent);
    }
    
    public interface RunningTaskChecker
    {
    	boolean IsTaskCancelled();
    }

    /**
     * Gets a File object representing the cover page for the current book.
     * @param activeBook    The user's current book.
     * @return The configured File object.
     */
    protected File getCoverPageFile(ActiveBook activeBook) {
        File cacheDir = application.getDir("pages", 0);
        String path = new StringBuilder(cacheDir.getPath())
                .append(File.separator).append("pdf-")
                .append(activeBook.getUserBook().getUserBookId()).append("-cover").toString();
        File file = new File(path);
        return file;
    }
    

    
    /**
     * Specifies whether or not the book with the specified ID has at least one chapter
     * that is fully downloaded for offline use.  The edition ID is not used in the lookup.
     */
    public boolean isBookAvailableOffline(long bookId, int bookEditionId) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId };
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (c.moveToFirst())
            result = true;
        c.close();
        return result;
    }
    // Check if books are available offline by matching bookId and bookEditionId
    public boolean isBookAvailableOfflineOld(long bookId, int bookEditionId) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (c.moveToFirst())
            result = true;
        c.close();
        return result;
    }
    /**
     * Specifies whether or not the page with the specified absolute page number is available offline
     * in the user's current book.
     * @param absolutePageNumber    The absolute page number.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(int absolutePageNumber) {
    	DataStoreBook book = application.getCurrentBook().getUserBook().getBook();
    	return isPageAvailableOffline(book.getBookId(), book.getBookEditionId(), absolutePageNumber);
    }
    
    /**
     * Specifies whether or not the page with the specified printed page number is available offline
     * in the user's current book and course.
     * @param printedPageNumber The printed page number.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(String printedPageNumber) {
    	DataStoreBook book = application.getCurrentBook().getUserBook().getBook();
    	return isPageAvailableOffline(book.getBookId(), book.getBookEditionId(), application.getCurrentBook().getActiveCourse().getCourseId(), printedPageNumber);
    }
    
    /**
     * Specifies whether or not the page with the specified absolute page number lies within
     * a fully downloaded chapter of the specified book.
     * @param bookId            The user's current book ID.
     * @param bookEditionId     The user's current book edition ID.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(long bookId, int bookEditionId, int absolutePageNumber) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (c.moveToFirst()) {
            do {
                int startPage = getInt(c, "startpageorder");
                int endPage = getInt(c, "endpageorder");
                
                if (absolutePageNumber >= startPage && absolutePageNumber <= endPage) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
    
    /**
     * Specifies whether or not the page with the specified printed page number is available offline
     * in the user's current book and course.
     * @param bookId            The user's current book ID.
     * @param bookEditionId     The user's current book edition ID.
     * @param courseId          The user's current course ID.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(long bookId, int bookEditionId, 
			int courseId, String printedPageNumber) {
		boolean result=false;
    	String table = "pagecache";
        String[] columns = {
                "absolutePageNumber"
        };
        
        
        String selection = "bookId = ? AND bookEditionId = ? AND courseid=? AND printedPageNumber=?";
        String[] selectionArgs = {
        		Long.toString(bookId),
        		Integer.toString(bookEditionId), Integer.toString(courseId),printedPageNumber
        };
        
        
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
			int absolutePageNumber = getInt(c, "absolutePageNumber");
			result = isPageAvailableOffline(bookId,bookEditionId,absolutePageNumber);
		}
        c.close();
		return result;
    	
    }
    
    /**
     * Retrieves the first page available offline for the specified book.
     * 
     * @param bookId
     * @param bookEditionId
     * @return  The first page available offline, or -1 if there are no pages available offline.
     */
    public int getFirstPageAvailableOffline(long bookId, int bookEditionId) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        int result = -1;
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, "startpageorder");
        if (c.moveToFirst()) {
            int startPage = getInt(c, "startpageorder");
            result = startPage;
        }
        c.close();
        return result;
    }
    
    /**
     * Gets the next page available offline, searching the fully downloaded chapters
     * of the book in the direction given by the offset.
     * @param bookId        The user's current book ID.
     * @param bookEditionId The user's current book edition ID.
     * @param currentPage   The current page number.
     * @param offset        The offset: positive to move forward, negative to move backward.
     * @param twoPageMode   Whether or not this is running in two-page mode.  In two-page mode the target
     * is computed from the left page of the current spread.
     * @param evenOnLeft    Whether even pages are shown on the left in two-page mode.
     * @return The page to move to, or -1 if none was found.
     */
    public int getNextPageAvailableOffline(long bookId, int bookEditionId, int currentPage, int offset, boolean twoPageMode, boolean evenOnLeft) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        int result = -1;
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, "startpageorder");
        int targetPage;
        
        if (twoPageMode) {
        	if (evenOnLeft && (currentPage % 2 == 0))
        		targetPage = currentPage+offset;
        	else if (evenOnLeft && (currentPage % 2 != 0))
        		targetPage = (currentPage-1)+offset;
        	else if (!evenOnLeft && (currentPage % 2 == 0))
        		targetPage = (currentPage-1)+offset;
        	else
        		targetPage = currentPage+offset;
        } else
            targetPage = currentPage + offset;
        
        boolean hitCurrent = false;  // Indicates that we've hit the chapter with the current page
        int prevEndPage = -1;        // Second-most marginal of the chapters we've scanned so far in our search direction (relative to hitCurrent, that is)
        if (c.moveToFirst()) {
            do {
                int startPage = getInt(c, "startpageorder");
                int endPage = getInt(c, "endpageorder");
                
                if (hitCurrent == false) {
                    if (currentPage >= startPage && currentPage <= endPage)
                        hitCurrent = true;
                    else
                        hitCurrent = false;
                }
                
                if (hitCurrent == true && (targetPage >= startPage && targetPage <= endPage)) {
                    result = targetPage;
                    break;
                }
                
                if (offset > 0) {
                    if (hitCurrent == true && targetPage <= startPage) {
                        result = startPage;
                        break;
                    }
                }
                else if (offset < 0) {
                    if (hitCurrent == true) {
                        if (prevEndPage != -1)
                            result = prevEndPage;
                        else
                            result = startPage;
                        break;
                    }
                }
                
                prevEndPage = endPage;  // Keep track of previous chapter on [backward] navigation, so we can use it once hitCurrent is true
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }


    
    public boolean downloadChapter(ActiveBook activeBook, 
                                   int chapterId, 
                                   ProgressListener progressListener, boolean isBookPreLoaded) throws PearsonException {
        return this.downloadChapter(activeBook, chapterId, progressListener, 1, 0, true,isBookPreLoaded);
    }
    
    public boolean downloadMediaForChapter(ActiveBook activeBook, 
            int chapterId, 
            ProgressListener progressListener, RunningTaskChecker taskchecker) throws PearsonException {
    	
    	return this.downloadMedia(activeBook, chapterId, progressListener, taskchecker, 1, 0);
    	
    }

    /**
     * Downloads annotation data and page files for a chapter and starts the background chapter download task.
     * @param activeBook            The user's current book.
     * @param chapterId             The ID of the chapter to be downloaded.
     * @param downloadPages         Set to false to ONLY download annotation data.  Pages must be downloaded separately.
     */
    public boolean downloadChapter(ActiveBook activeBook, 
                                   int chapterId, 
                                   ProgressListener progressListener, 
                                   float progressFactor, 
                                   float progressOffset, boolean downloadPages, boolean isBookPreLoaded) throws PearsonException
    {
        boolean result = true;
        
        if (this.isOffline())
            return false;
        
        PearsonWebService webService = this.application.getWebService();
        
        Log.d("Pearson DataStore", "getBookInfo called from downloadChapter");
        UserBook.UserBookList userBookList = webService.getBookInfo(activeBook.getUserBook());
        UserBook userBook = null;
        if (userBookList != null && userBookList.getUserBooks() != null && userBookList.getUserBooks().size() > 0)
        {
            userBook = userBookList.getUserBooks().get(0);
            if (!userBook.isDownloadable())
            {
                return false;
            }
            else
            {
                // Book is downloadable, associate the local session ID received with it
                webService.getCurrentSession().addLocalSessionId(activeBook.getUserBook().getBook().getBookId(),userBook.getLocalSessionId());
            }
        }
        else if (this.isOffline())
        {
            throw new PearsonException("Connectivity lost while chapter download");

        }
        
        int userBookId = activeBook.getUserBook().getUserBookId();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        
        boolean bookAvailableOffline = false;
        Map<Integer, OfflineStatus> chaptersAvailableOffline = getChaptersAvailableOffline(bookId, 
        																				   bookEditionId, 
        																				   userBookId);
        if (chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty())
        {
            bookAvailableOffline = true;
        }
        
        // Get book settings
        if (activeBook.getSettings() == null) {
            downloadBookSettings(activeBook);
        }
        
        // +++ Retrieve course id
        Course offlineCourse = loadCourse(bookId, bookEditionId);
        int courseId = -1;  // In case we fail
        if (offlineCourse == null) {
            courseId = -1;  // -1 => Self study

            // Create self-study course
    		Course course = new Course();
    		course.setCourseId(courseId);
    		course.setCourseIdDisplayString("-1");
    		course.setCourseName("Self-study");
    		course.setSectionName("");
    		course.setInstructorFirstName("");
    		course.setInstructorLastName("");
    		course.setCourseUserId(0);
    		saveCourse(course, bookId, bookEditionId);
        }
        else {
            courseId = offlineCourse.getCourseId();
            activeBook.getActiveCourse().setCourseId(offlineCourse.getCourseId());
            activeBook.getActiveCourse().setCourseUserId(offlineCourse.getCourseUserId());
            Course courseOfflineObj=webService.getCourse(activeBook.getUserBook(), courseId);
			//set the current platform and scenario also
			if(courseOfflineObj!=null)
			{							
				activeBook.getActiveCourse().setScenario(courseOfflineObj.getScenario());
				activeBook.getActiveCourse().setPlatform(courseOfflineObj.getPlatform());
			}
        }        
        
        // +++ Get start page and end page order
        int startPage = -1;
        int endPage = -1;
        
        String table = "chapter";
        String[] columns = {
                "_id", "name", "startpageorder", "endpageorder"
        };

        String selection = "bookid = ? AND bookeditionid = ? AND _id = ?";
        String[] selectionArgs = {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(chapterId)
        };
        
        Cursor c = authorDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            startPage = c.getInt(c.getColumnIndex("startpageorder"));
            endPage = c.getInt(c.getColumnIndex("endpageorder"));
        }
        c.close();
        
        this.updateOfflineChapterStatus(bookId,
        		bookEditionId,
                activeBook.getUserBook().getBook().getGlobalBookId(),
                userBookId, 
                chapterId, 
                startPage, 
                endPage, 
                OfflineStatus.PartiallyDownloaded);
       
        if (progressListener != null) {
	        // Update progress       
	        if (!progressListener.onProgress((int)(25 * progressFactor + progressOffset))) {
	            return false;
	        }
        }
        
        Log.d("Pearson DataStore", "Starting the background process for chapter download");
        ChapterDownloadBackgroundTasks background = new ChapterDownloadBackgroundTasks(activeBook,isBookPreLoaded,bookAvailableOffline,courseId,chapterId);
        background.execute();
        
        Log.d("Pearson DataStore", "continuing the task");
        
        // removing old notes 
        int startPageChapter=-1;
        int endPageChapter=-1;
		if(!activeBook.hasChapters()) {//if we have not yet loaded the chapters, load them
			Chapter.ChapterList chapterList = this.getChapterList(activeBook.getUserBook());
			activeBook.setChapters(chapterList);
		}
        
		Chapter chapter = activeBook.getChapter(chapterId);
		if(chapter!=null) {
			startPageChapter=chapter.getStartPageId();
	        endPageChapter=chapter.getEndPageId();
	        
			deleteNotesForPageRange(bookId, bookEditionId, courseId, startPageChapter, endPageChapter);
			deleteHighlightsForPageRange(bookId, bookEditionId, courseId, startPageChapter, endPageChapter);
		}
       
        Note.NoteList notesList = webService.searchNotesByChapterId(activeBook.getUserBook(), chapterId, courseId);
        if (notesList != null) {
            saveNotes(notesList, bookId, bookEditionId, courseId);
        }
        else {
            if (this.isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        // Update progress
        if (progressListener != null) {
	        if (!progressListener.onProgress((int)(30 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
        
        // TODO: Do highlights really need to be stored by chapter?
        Highlight.HighlightList highlightsList = webService.getHighlightsByChapterId(activeBook.getUserBook(), chapterId,courseId);
        if (highlightsList != null)
            saveHighlights(highlightsList.highlights, bookId, bookEditionId, courseId);
        else
        {
            if (this.isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        // Update progress        
        if (progressListener != null) {
	        if (!progressListener.onProgress((int)(33 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
        
        
        Note.NoteList notesReport = webService.fetchNotesReport(activeBook);
        if (notesReport != null)
            saveNotesReport(notesReport, bookId, bookEditionId, courseId);
        else
        {
            if (this.isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        if (progressListener != null) {
	        // Update progress        
	        if (!progressListener.onProgress((int)(40 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
                
        
        if(downloadPages){
	        result = this.downloadPagesForChapter(activeBook, chapterId, progressListener, startPage, endPage);
        }
        
        return result;
    }

    /**
     * Downloads the media assets for a chapter.
     * @param activeBook            The user's current book.
     * @param chapterId             The ID of the chapter whose media is downloaded.
     */
    public boolean downloadMedia(ActiveBook activeBook, 
                                   int chapterId, 
                                   ProgressListener progressListener, RunningTaskChecker taskchecker, 
                                   float progressFactor, 
                                   float progressOffset)
    {
        boolean result = true;
        PearsonWebService webService = this.application.getWebService();
        
        int userBookId = activeBook.getUserBook().getUserBookId();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        
        // +++ Retrieve course id
        Course offlineCourse = loadCourse(bookId, bookEditionId);
        int courseId = -1;  // In case we fail
        if (offlineCourse == null) {
            courseId = -1;  // -1 => Self study
        }
        else {
            courseId = offlineCourse.getCourseId();
            activeBook.getActiveCourse().setCourseId(offlineCourse.getCourseId());
            activeBook.getActiveCourse().setCourseUserId(offlineCourse.getCourseUserId());
            Course courseOfflineObj=webService.getCourse(activeBook.getUserBook(), courseId);
			//set the current platform and scenario also
			if(courseOfflineObj!=null)
			{							
				activeBook.getActiveCourse().setScenario(courseOfflineObj.getScenario());
				activeBook.getActiveCourse().setPlatform(courseOfflineObj.getPlatform());
			}
        }        
        
        String table = "chapter";
        String[] columns = {
                "_id", "name", "startpageorder", "endpageorder", "mediasize"
        };

        String selection = "bookid = ? AND bookeditionid = ? AND _id = ?";
        String[] selectionArgs = {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(chapterId)
        };
        
        int startPage = -1;
        int endPage = -1;
        String mediaSize = "0";
        
        Cursor c = authorDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            startPage = c.getInt(c.getColumnIndex("startpageorder"));
            endPage = c.getInt(c.getColumnIndex("endpageorder"));
            mediaSize = c.getString(c.getColumnIndex("mediasize"));
        }
        c.close();
        
        
        // +++ Make list of pages for sending to fetchLinksForChapter request
        StringBuffer pageRange = new StringBuffer();
        pageRange.append(startPage+"");
        for (int i = 1; i <= endPage-startPage; i++)
            pageRange = pageRange.append(",").append((startPage+i));
                          
        // +++ Retrieve most up-to-date media paths from server
        DataStoreBook book = activeBook.getUserBook().getBook();
        DataStoreBook launchBook = null;

		//only call this api if we do not have this information retrieved before
       if(!book.launchTimeFieldsAvailable()){
		
		launchBook = webService.fetchLaunchBook(activeBook.getUserBook());
       }
        if (launchBook != null) {
            book.setImagePath(launchBook.getImagePath());
            book.setFlvPath(launchBook.getFlvPath());
            book.setMp3Path(launchBook.getMp3Path());
            book.setSwfAssetPath(launchBook.getSwfAssetPath());
            book.setChromelessUrlPath(launchBook.getChromelessUrlPath());
            book.setH264Path(launchBook.getH264Path());
            book.setAudioTextPath(launchBook.getAudioTextPath());
            book.setUrlPath(launchBook.getUrlPath());
            book.setVirtualLearningAssetPath(launchBook.getVirtualLearningAssetPath());
            book.setLaunchTimeFieldsAvailable(true);
            //save only when the data was updated from the launchbook
            saveLaunchtimeBookFields(activeBook.getUserBook());
        
        }
        
        List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());        
        if (links != null && links.size() > 0) {
            updateLinks(links);
        }
        
        if (progressListener != null) {
	        // Update progress        
	        if (!progressListener.onProgress((int)(10 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
        
        if(application!=null){
        	//set the course for this chapter as a part of updating the activebook
     		ActiveBook tempActiveBook=application.getCurrentBook();
     		Course course=null;
     		if(webService!=null && tempActiveBook!=null && tempActiveBook.getUserBook()!=null)
     		course =webService.getCourse(tempActiveBook.getUserBook(),
     				tempActiveBook.getUserBook().getLastAccessedCourseId());
     		//copy the course related information to the active book
     		if(course!=null)
     		{
     			Log.d("Pearson DataStore", "changing original activecourse in activebook on media download");
     			tempActiveBook.getActiveCourse().setCourseId(course.getCourseId());
     			tempActiveBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
     			tempActiveBook.getActiveCourse().setScenario(course.getScenario());
     			tempActiveBook.getActiveCourse().setPlatform(course.getPlatform());
     		}
        	application.setCurrentBook(tempActiveBook);
        }
        
        if(links!=null){
    	    result = downloadMediaAssets(links, 
						        	 userBookId, 
						        	 chapterId, 
						        	 startPage, 
						        	 endPage, 
						        	 mediaSize, 
						        	 activeBook,
						        	 progressListener, taskchecker);
        }
        return result;
    }
}
