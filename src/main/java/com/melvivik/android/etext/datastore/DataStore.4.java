package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.BookIcon;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Singleton
public class DataStore {

    private PearsonApplication application;
    private SQLiteDatabase userDatabase;

    protected enum DBOperation {
        /**
         * Mark the note as deleted. It will be deleted from the local database after a
         * successful web service call to delete from the server.
         */
        MarkForDeletion,
        /**
         * Delete the note's row from the local database.
         */
        Delete,

        /**
         * Replace an existing note in the local database, save it in the local database and mark it
         * for creation on the server.
         */
        MarkForCreation,

        /**
         * The note was created on the server, so its pending row is replaced by one that is no
         * longer pending.
         */
        MarkCreateCompleted,
        /**
         * Set the note in the database as needing to be updated on the server.
         */
        MarkForUpdate,

        /**
         * The note was updated on the server, so its row is no longer pending.
         */
        MarkUpdateCompleted
    }



    public BookIconList getBookIconList(ActiveBook activeBook) {
        BookIconList bookIconList = null;

        PearsonWebService webService = application.getWebService();
        if (!isOffline() && webService != null) {
            bookIconList = webService.fetchBookIconList(activeBook);
        }
        else {
            bookIconList = getBookIconListFromCache(activeBook);
        }

        return bookIconList;
    }

    public BookIconList getBookIconListFromCache(ActiveBook activeBook) {
        BookIconList bookIconList = null;
        String table;
        String selection;
        String[] selectionArgs;
        Cursor cursor;

        String selectionArg = Long.toString(
                activeBook.getUserBook().getBook().getBookId());

        table = "bookicon";
        selection = "bookid=?";
        selectionArgs = new String[]{ selectionArg };
        cursor = userDatabase.query(table, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            bookIconList = new BookIconList();

            do {
                BookIcon bookIcon = new BookIcon();
                bookIcon.setIconTypeId(getInt(cursor, "imagetypeid"));
                bookIcon.setImagePath(getString(cursor, "imagepath"));

                bookIconList.getBookIconList().add(bookIcon);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return bookIconList;
    }


    public List<Region> getLinks(ActiveBook activeBook, int pageOrder, String pageNumber) {
        List<Region> linksList = null;

        long bookId = activeBook.getUserBook().getBook().getBookId();
        long bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        boolean Iss11course = false;
        Course c = activeBook.getActiveCourse();
        if (c.getScenario() == 11 || c.getScenario() == 88){
        	Iss11course = true;
        }

        linksList = getLinks(activeBook.getUserBook().getBook().getGlobalBookId(), pageNumber, Iss11course);
        if (linksList == null && !isOffline()) {
            Log.d("Pearson DataStore", "No links in cache for page " + pageOrder);
            PearsonWebService webService = application.getWebService();
            linksList = webService.fetchLinks(activeBook, pageOrder);
            int pageNum = 0;
            try{
            	pageNum = Integer.parseInt(pageNumber);
            }catch(Exception ex){
            	Log.d("Pearson DataStore","Page num cant be parsed to int " + pageNumber);
            }
            if (linksList != null && linksList.size() > 0) {
                saveLinks(linksList, bookId, bookEditionId, pageNum, pageNum, Iss11course);
            }
        }
        return linksList;
    }

    public List<Region> getLinks(String globalBookId, String pageNumber,boolean Iss11course) {
        List<Region> linkList = null;
        String table;
        String selection;
        String[] selectionArgs;
        Cursor cursor;

        if (globalBookId != null && pageNumber != null) {
        	int Is11 = 0;
        	if (Iss11course){Is11 = 1;}
            table = "link";
            selection = "globalbookid=? AND pagenumber=? AND iss11course=" + Is11;
            selectionArgs = new String[]{ globalBookId, pageNumber };
            cursor = userDatabase.query(table, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                linkList = new ArrayList<Region>();

                do {
                    Region region = new Region();
                    region.setRegionId(cursor.getString(cursor.getColumnIndex("regionid")));
                    region.setGlobalBookId(cursor.getString(cursor.getColumnIndex("globalbookid")));
                    region.setRegionTypeId(cursor.getInt(cursor.getColumnIndex("regiontypeid")));
                    region.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
                    region.setRoleTypeId(cursor.getInt(cursor.getColumnIndex("roletypeid")));
                    region.setIcon(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isicon"))));
                    region.setIconTypeId(cursor.getInt(cursor.getColumnIndex("icontypeid")));
                    region.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                    region.setRegionX(cursor.getFloat(cursor.getColumnIndex("x")));
                    region.setRegionY(cursor.getFloat(cursor.getColumnIndex("y")));
                    region.setRegionWidth(cursor.getFloat(cursor.getColumnIndex("width")));
                    region.setRegionHeight(cursor.getFloat(cursor.getColumnIndex("height")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setLinkTypeId(cursor.getInt(cursor.getColumnIndex("linktypeid")));
                    region.setLinkTypeLocation(cursor.getString(cursor.getColumnIndex("linktypelocation")));
                    region.setLinkUrl(cursor.getString(cursor.getColumnIndex("linkvalue")));
                    region.setLinkX(cursor.getFloat(cursor.getColumnIndex("linkx")));
                    region.setLinkY(cursor.getFloat(cursor.getColumnIndex("linky")));
                    region.setLinkWidth(cursor.getFloat(cursor.getColumnIndex("linkwidth")));
                    region.setLinkHeight(cursor.getFloat(cursor.getColumnIndex("linkeheight")));
                    region.setMediaHeight(cursor.getFloat(cursor.getColumnIndex("mediaheight")));
                    region.setMediaWidth(cursor.getFloat(cursor.getColumnIndex("mediawidth")));
                    region.setGlossaryEntryId(cursor.getString(cursor.getColumnIndex("glossaryentryid")));
                    region.setPlatformId(cursor.getInt(cursor.getColumnIndex("platformid")));
                    region.setTransparent(getBoolean(cursor, "transparent"));
                    region.setIsBrowserView(cursor.getString(cursor.getColumnIndex("isBrowserView")));
                    region.setDownloadUrl(cursor.getString(cursor.getColumnIndex("downloadUrl")));
                    region.setDownloadable(cursor.getString(cursor.getColumnIndex("downloadable")));
                    linkList.add(region);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        else {
            Log.wtf("Pearson DataStore", "getLinks(globalBookId, pageNumber), didn't expect one of" +
                    " the params to be null");
        }

        return linkList;
    }

    public void saveLinks(List<Region> linkList, long bookId, long bookEditionId, int startPage,
            int endPage, boolean Iss11course) {
    	if (linkList != null) {
            Log.d("Pearson DataStore", "saving links (regions) in the database");
            String table;
            ContentValues values;

            table = "link";
            userDatabase.beginTransaction();
            try {
            	HashMap<String,Boolean> linksCacheStatus = new HashMap<String, Boolean>();
                for (Region link : linkList) {
                	String pageNum = link.getPageNumber();
                	if (linksCacheStatus.get(pageNum) == null){
                		List<Region> oldList = getLinks(link.getGlobalBookId(), pageNum, Iss11course);
                		if (oldList != null && oldList.size() > 0){
                			linksCacheStatus.put(pageNum, true);
                			continue;
                		}else{
                			linksCacheStatus.put(pageNum, false);	
                		}
                	}else{
                		if (linksCacheStatus.get(pageNum)!= null && linksCacheStatus.get(pageNum)){
                			continue;
                		}else if (linksCacheStatus.get(pageNum) != null && !linksCacheStatus.get(pageNum)){
                			// page was not cached before this call, so its links are inserted
                		}
                	}
                	values = new ContentValues();
                    values.put("regionid", link.getRegionId());
                    values.put("globalbookid", link.getGlobalBookId());
                    values.put("regiontypeid", link.getRegionTypeId());
                    values.put("guid", link.getGuid());
                    values.put("roletypeid", link.getRoleTypeId());
                    values.put("isicon", Boolean.toString(link.isIcon()));
                    values.put("icontypeid", link.getIconTypeId());
                    values.put("pagenumber", link.getPageNumber());
                    values.put("x", link.getRegionX());
                    values.put("y", link.getRegionY());
                    values.put("width", link.getRegionWidth());
                    values.put("height", link.getRegionHeight());
                    values.put("name", link.getName());
                    values.put("linktypeid", link.getLinkTypeId());
                    values.put("linktypelocation", link.getLinkTypeLocation());
                    values.put("linkvalue", link.getLinkUrl());
                    values.put("linkx", link.getLinkX());
                    values.put("linky", link.getLinkY());
                    values.put("linkwidth", link.getLinkWidth());
                    values.put("linkeheight", link.getLinkHeight());
                    values.put("mediawidth", link.getMediaWidth());
                    values.put("mediaheight", link.getMediaHeight());
                    values.put("glossaryentryid", link.getGlossaryEntryId());
                    values.put("platformid", link.getPlatformId());
                    values.put("transparent", link.isTransparent());
                    values.put("iss11course", Iss11course ? 1 : 0);
                    values.put("isBrowserView", link.getIsBrowserView());
                    values.put("downloadUrl", link.getDownloadUrl());
                    values.put("downloadable", link.getDownloadable());

                    userDatabase.insert(table, null, values);
                }

                userDatabase.setTransactionSuccessful();
            }
            finally {
                userDatabase.endTransaction();
            }
        }
    }

    public void updateLinks(List<Region> linkList){
    	if (linkList != null){
    		try{
    			String table = "link";
                for (Region link : linkList) {
                	String whereClause = "regionid=? AND globalbookid=? AND pagenumber=?";
                	String[]whereArgs = {link.getRegionId(), link.getGlobalBookId(), link.getPageNumber()};
                	Cursor cursor = userDatabase.query(table, null, whereClause, whereArgs, null, null, null);
                	ContentValues values = new ContentValues();
                    values.put("downloadUrl", link.getDownloadUrl());
                    values.put("downloadable", link.getDownloadable());
                    
                    if (cursor.moveToFirst()){
                    	userDatabase.update(table,values, whereClause, whereArgs);
                    }
                    cursor.close();
                }
    		}catch(Exception ex){
    			Log.d("Pearson DataStore","Error in update links");
    		}
    	}
    }
  
    public void loadIconForCurrentBook(final Region link,SimpleImageDownloader.ImageReceiver target){
		PearsonWebClient webService = (PearsonWebClient)application.getWebService();
		ActiveBook launchedBook = application.getCurrentBook();
		String urlString = launchedBook.getBookIconUrlForTypeId(link.getIconTypeId());
		if (urlString != null){
			if (!urlString.contains("http://")){
				urlString = "http://" + urlString;
			}
			SimpleImageDownloader.ImageRequest request =
					new SimpleImageDownloader.ImageRequest(urlString, true, link, target);
			SimpleImageDownloader.getInstance().downloadImage(request);
		}
    }

    public List<Highlight> getHighlights(ActiveBook activeBook, int absolutePageNumber) {
        List<Highlight> highlightList  = null;
        ActivePage ap = activeBook.getCachedPage(absolutePageNumber);

        if (ap == null){
            Log.e("Pearson DataStore", "getHighlights: no page cached for page number " + absolutePageNumber);
        }
        else {
            Page page = ap.getPage();
            highlightList = null;
            if (page != null) {
                long bookId = page.getBookId();
                int bookEditionId = page.getBookEditionId();
                int pageOrder = page.getAbsolutePageNumber();
                int courseId = activeBook.getActiveCourse().getCourseId();

                if (!isOffline()) {
                    PearsonWebService webService = application.getWebService();
                    highlightList = webService.fetchHighlights(activeBook, pageOrder);

                    // Remove page's highlights from the cache before caching what is currently on
                    // the server
                    deleteHighlightsForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);

                    if (highlightList != null && !highlightList.isEmpty()) {
                        saveHighlights(highlightList, bookId, bookEditionId, courseId);
                    }
                }

                highlightList = getHighlights(bookId, bookEditionId, pageOrder, courseId);
            }
        }

        return highlightList;
    }

    protected List<Highlight> getHighlights(long bookId, int bookEditionId, int pageOrder, int courseId) {
        List<Highlight> highlightList;
        String[] columns = null;
        String selection = "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate<4 AND coursid=?";
        String[] selectionArgs = new String[] {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(pageOrder),
                Integer.toString(courseId)
        };

        highlightList = getHighlights(columns, selection, selectionArgs);
        return highlightList;
    }

    protected List<Highlight> getHighlights(String[] columns, String selection, String[] selectionArgs) {
        List<Highlight> highlightList = null;
        String table = "highlight";

        Cursor cursor = userDatabase.query(true, table, columns, selection, selectionArgs, null,
                null, null, null);

        if (cursor.moveToFirst()) {
            highlightList = new ArrayList<Highlight>();

            do {
                Highlight highlight = new Highlight();
                highlight.setBookId(getLong(cursor, "bookid"));
                highlight.setBookEditionId(getInt(cursor, "bookeditionid"));
                highlight.setUserBookId(getInt(cursor, "userbookid"));
                highlight.setPageOrder(getInt(cursor, "pageorder"));
                highlight.setHighlightId(getLong(cursor, "highlightid"));
                highlight.setShareAcrossCourses(getString(cursor, "sharedacrosscourses"));
                highlight.setX(getInt(cursor, "xcoord"));
                highlight.setY(getInt(cursor, "ycoord"));
                highlight.setWidth(getFloat(cursor, "width"));
                highlight.setHeight(getFloat(cursor, "height"));
                highlight.setColorName(getString(cursor, "colorname"));
                highlight.setColorCode(getString(cursor, "colorcode"));
                highlight.setRoleTypeId(getInt(cursor, "roletypeid"));
                highlight.setPageId(getLong(cursor, "pageid"));
                highlight.setPageNumber(getString(cursor, "pagenumber"));
                highlight.setLastModifiedDate(getLong(cursor, "lastmodifieddate"));
                highlight.setPendingId(getLong(cursor, "pendingid"));
                highlight.setCourseUserId(getLong(cursor, "courseuserid"));
                highlight.setCourseId(getInt(cursor, "coursid"));
                highlightList.add(highlight);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return highlightList;
    }

    /**
     * Sends the book's locally saved notes that are in the given pending state to the server and
     * updates their local rows on success.
     *
     * @param userBook the UserBook the notes belong to
     * @param pendingState 1 (waiting for create), 3 (waiting for update) or 4 (waiting for delete)
     */
    protected void syncNotes(UserBook userBook, int pendingState) {
        PearsonWebService webService = application.getWebService();
        if (!isOffline() && webService != null) {
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();

            String selection =
                    "bookid=? AND bookeditionid=? AND pendingstate=?";
            String[] selectionArgs = new String[] {
                    Long.toString(bookId),
                    Integer.toString(bookEditionId),
                    Integer.toString(pendingState)
            };

            Note.NoteList noteList = getNotes(null, selection, selectionArgs);
            if (noteList != null && noteList.getNotes() != null) {
                for (Note note : noteList.getNotes()) {
                    switch (pendingState) {
                        case 1:
                            Note createdNote = webService.saveNote(userBook, note);
                            if (createdNote != null) {
                                note.setNoteId(createdNote.getNoteId());
                                performNoteDatabaseOperation(
                                        note, DBOperation.MarkCreateCompleted);
                            }
                            break;
                        case 3:
                            Note updatedNote = webService.saveNote(userBook, note);
                            if (updatedNote != null) {
                                performNoteDatabaseOperation(
                                        note, DBOperation.MarkUpdateCompleted);
                            }
                            break;
                        case 4:
                            boolean result = webService.deleteNote(userBook, note);
                            if (result) {
                                performNoteDatabaseOperation(note, DBOperation.Delete);
                            }
                            break;
                    }
                }
            }
        }
    }

    protected int performNoteDatabaseOperation(Note note, DBOperation operation) {
        return performNoteDatabaseOperation(userDatabase, note, operation);
    }

    protected int performNoteDatabaseOperation(SQLiteDatabase database, Note note,
            DBOperation operation) {

        long bookId = note.getBookId();
        int bookEditionId = note.getBookEditionId();
        long noteId = note.getNoteId();
        long pendingId = note.getPendingId();
        int courseId = note.getCourseId();

        int noteColumnIndex;
        String[] whereArgs = new String[4];
        String table;
        String whereClause;
        ContentValues values;
        int numItemsAffected = 0;

        table = "note";
        whereClause = "bookid=? AND bookeditionid=? AND ";
        if (pendingId != 0) {
            whereClause += "pendingid";
            noteColumnIndex = 2;
        }
        else {
            whereClause += "noteid";
            noteColumnIndex = 2;
        }
        whereClause += "=? AND courseid=?";

        whereArgs[0] = Long.toString(bookId);
        whereArgs[1] = Integer.toString(bookEditionId);
        whereArgs[noteColumnIndex] = (pendingId != 0 ? Long.toString(pendingId) : Long.toString(noteId));
        whereArgs[3] = Integer.toString(courseId);

        values = new ContentValues();

        switch (operation) {
            case MarkForDeletion:
                values.put("pendingstate", 4);
                numItemsAffected = database.update(table, values, whereClause, whereArgs);
                break;

            case Delete:
                numItemsAffected = database.delete(table, whereClause, whereArgs);
                break;

            case MarkForCreation:
                database.beginTransaction();

                // Replace any existing row for this note
                database.delete(table, whereClause, whereArgs);

                // Now we add the note, waiting for creation
                values = new ContentValues();
                values.put("bookid", note.getBookId());
                values.put("bookeditionid", note.getBookEditionId());
                values.put("userbookid", note.getUserBookId());
                values.put("pageorder", note.getPageOrder());
                values.put("noteid", note.getNoteId());
                values.put("sharedacrosscourses", note.getShareAcrossCourses());
                values.put("sharedwithstudents", note.getShareWithStudents());
                values.put("xcoord", note.getX());
                values.put("ycoord", note.getY());
                values.put("notetype", note.getNoteType());
                values.put("desc", note.getDesc());
                values.put("roletypeid", note.getRoleTypeId());
                values.put("pageid", note.getPageId());
                values.put("pagenumber", note.getPageNumber());
                values.put("lastmodifieddate", note.getLastModifiedDate());
                values.put("pendingid", note.getPendingId());
                values.put("pendingstate", 1);
                values.put("courseuserid", note.getCourseUserId());
                values.put("courseid", note.getCourseId());

                numItemsAffected = database.insert(table, null, values) >= 0 ? 1 : 0;

                database.setTransactionSuccessful();
                database.endTransaction();
                break;

            case MarkCreateCompleted:
                database.beginTransaction();

                database.delete(table, whereClause, whereArgs);

                values = new ContentValues();
                values.put("bookid", note.getBookId());
                values.put("bookeditionid", note.getBookEditionId());
                values.put("userbookid", note.getUserBookId());
                values.put("pageorder", note.getPageOrder());
                values.put("noteid", note.getNoteId());
                values.put("sharedacrosscourses", note.getShareAcrossCourses());
                values.put("sharedwithstudents", note.getShareWithStudents());
                values.put("xcoord", note.getX());
                values.put("ycoord", note.getY());
                values.put("notetype", note.getNoteType());
                values.put("desc", note.getDesc());
                values.put("roletypeid", note.getRoleTypeId());
                values.put("pageid", note.getPageId());
                values.put("pagenumber", note.getPageNumber());
                values.put("lastmodifieddate", note.getLastModifiedDate());
                values.put("courseuserid", note.getCourseUserId());
                values.put("courseid", note.getCourseId());
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                values.put("courseuserid", note.getCourseUserId());
                values.put("courseid", note.getCourseId());

                numItemsAffected = database.insert(table, null, values) >= 0 ? 1 : 0;

                database.setTransactionSuccessful();
                database.endTransaction();
                break;

            case MarkForUpdate:
                values.put("pageorder", note.getPageOrder());
                values.put("sharedacrosscourses", note.getShareAcrossCourses());
                values.put("sharedwithstudents", note.getShareWithStudents());
                values.put("xcoord", note.getX());
                values.put("ycoord", note.getY());
                values.put("notetype", note.getNoteType());
                values.put("desc", note.getDesc());
                values.put("roletypeid", note.getRoleTypeId());
                values.put("pageid", note.getPageId());
                values.put("pagenumber", note.getPageNumber());
                values.put("lastmodifieddate", note.getLastModifiedDate());
                values.put("pendingstate", 3);
                numItemsAffected = database.update(table, values, whereClause, whereArgs);
                break;

            case MarkUpdateCompleted:
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                numItemsAffected = database.update(table, values, whereClause, whereArgs);
                break;
        }

        return numItemsAffected;
    }

}
