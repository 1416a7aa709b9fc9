package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import java.util.List;
import java.util.Map;

@Singleton
public class DataStore {

    private PearsonApplication application;
    
    private SQLiteDatabase userDatabase;

    protected enum DBOperation {
        MarkForDeletion,
        Delete,
        MarkForCreation,
        MarkCreateCompleted,
        MarkForUpdate,
        MarkUpdateCompleted
    }

    public enum OfflineStatus {
        NotDownloaded,
        PartiallyDownloaded,
        FullyDownloaded
    }

    
    
    //////////////////////////////////////////////////////////////////
    //
    //   Highlights
    //
    //////////////////////////////////////////////////////////////////
    
    
    /**
     * @param highlight
     * @param activeBook
     * @return Highlight - the highlight returned by the server, the given highlight if the
     * server call failed, or null when offline
     *
     * Saves, creates or marks highlight for update in the local db
     * If online, also saves, creates or updates highlight in the ETB
     */
    public Highlight saveHighlight(Highlight highlight, ActiveBook activeBook) {
        highlight.setBookId(activeBook.getUserBook().getBook().getBookId());
        highlight.setBookEditionId(activeBook.getUserBook().getBook().getBookEditionId());
        if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
            highlight.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
        } else {
            highlight.setUserBookId(activeBook.getUserBook().getUserBookId());
        }

        DBOperation prelimDatabaseOperation;
        DBOperation postOpDatabaseOperation;

        // A highlight without a highlight id but with a pending id has not been created remotely yet
        if ((highlight.getHighlightId() == 0) && (highlight.getPendingId() != 0)) {
            prelimDatabaseOperation = DBOperation.MarkForCreation;
            postOpDatabaseOperation = DBOperation.MarkCreateCompleted;
        } else {
            prelimDatabaseOperation = DBOperation.MarkForUpdate;
            postOpDatabaseOperation = DBOperation.MarkUpdateCompleted;
        }

        // Save Highlight remotely / locally
        performHighlightDatabaseOperation(highlight, prelimDatabaseOperation);
        Highlight newHighlight = null;
        if (!isOffline()) {
            PearsonWebService webService = application.getWebService();
            newHighlight = webService.saveHighlight(activeBook.getUserBook(), highlight);
            if (newHighlight != null) {
                highlight.setHighlightId(newHighlight.getHighlightId());
                performHighlightDatabaseOperation(highlight, postOpDatabaseOperation);
                
            } else {
                newHighlight = highlight;
            }
        }
        return newHighlight;
    }

    /**
     * @param highlights
     * @param bookId
     * @param bookEditionId
     * @param courseId
     *
     * Saves, creates or updates the list of highlights in the local db
     */
    public void saveHighlights(List<Highlight> highlights, long bookId, int bookEditionId, int courseId) {
        if (highlights != null) {
            Log.d("Pearson DataStore", "saving highlights in the database");
            
            String tableName = "highlight";
            
            userDatabase.beginTransaction();
            try {
                for (Highlight highlight : highlights) {
                    
                    String whereClause = "bookid=? AND bookeditionid=? AND highlightid=? AND coursid=? AND pendingid=?";
                    String[] whereArgs = new String[] { 
                            Long.toString(bookId), 
                            Integer.toString(bookEditionId), 
                            Long.toString(highlight.getHighlightId()), 
                            Integer.toString(courseId), 
                            Long.toString(highlight.getPendingId())
                    };
                    userDatabase.delete(tableName, whereClause, whereArgs);

                    ContentValues values = new ContentValues();
                    values.put("bookid", bookId);
                    values.put("bookeditionid", bookEditionId);
                    values.put("userbookid", highlight.getUserBookId()); 
                    values.put("pageorder", highlight.getPageOrder()); 
                    values.put("highlightid", highlight.getHighlightId()); 
                    values.put("sharedacrosscourses", highlight.getShareAcrossCourses());
                    values.put("xcoord", highlight.getX());
                    values.put("ycoord", highlight.getY());
                    values.put("width", highlight.getWidth());
                    values.put("height", highlight.getHeight());
                    values.put("colorname", highlight.getColorName());
                    values.put("colorcode", highlight.getColorCode());
                    values.put("roletypeid", highlight.getRoleTypeId());
                    values.put("pageid", highlight.getPageId());
                    values.put("pagenumber", highlight.getPageNumber());
                    values.put("lastmodifieddate", highlight.getLastModifiedDate());
                    values.put("pendingid", highlight.getPendingId());
                    values.put("pendingstate", 0); 
                    values.put("courseuserid", highlight.getCourseUserId());
                    values.put("coursid", courseId);
                    userDatabase.insert(tableName, null, values);
                }
                
                userDatabase.setTransactionSuccessful();
            } finally {
                userDatabase.endTransaction();
            }
        }

    }

    /**
     * @param userBook
     * @param highlight
     * @return boolean - always true
     *
     * Either marks highlight for deletion
     * or (if no highlight id) just deletes it locally
     */
    public boolean deleteHighlight(final UserBook userBook, final Highlight highlight) {
        if (highlight.getHighlightId() == 0) {
            if (highlight.getPendingId() == 0) {
                Log.wtf("Pearson DataStore", "have a highlight with higlight id and pending id both = 0");
            }
            // no hl id, is pending, only need to remove it locally
            removeHighlight(highlight);

        } else {
            // mark highlight for deletion
            markHighlightForRemoval(highlight);

            if (!isOffline()) {
                PearsonWebService webService = application.getWebService();
                boolean result = webService.deleteHighlight(userBook, highlight);
                if (result) {
                    // if remote highlight was deleted successfully, we can also remove it locally
                    removeHighlight(highlight);
                }
            }
        }

        // highlights still marked for deletion are removed remotely by the next sync
        return true;
    }

    protected void removeHighlight(Highlight highlight) {
        Log.d("Pearson DataStore", "removing highlight from database");
        int rowsAffected = performHighlightDatabaseOperation(highlight, DBOperation.Delete);
        if (rowsAffected > 0) {
            Log.d("Pearson DataStore", "Highlight removed from database");
        } else {
            Log.d("Pearson DataStore", "Error: Highlight was not removed from database");
        }
    }

    protected void markHighlightForRemoval(Highlight highlight) {
        Log.d("Pearson DataStore", "marking highlight for removal from database");
        performHighlightDatabaseOperation(highlight, DBOperation.MarkForDeletion);
    }

    /**
     * @param userBook
     *
     * Synchronizes the local db with server for the specified user book
     * for highlights, notes and bookmarks
     */
    public void syncPersonalizations(UserBook userBook) {
        if (!isOffline()) {
        
            loadLocalSessionId(userBook);
            
            syncHighlights(userBook);
            syncNotes(userBook);
            syncBookmarks(userBook);
            
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();
    
        
            String[] columns = { "_id" };
            String whereClause = "bookid=? AND bookeditionid=?";
            String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId) };
            Cursor c = userDatabase.query("userbook", columns, whereClause, whereArgs, null, null, null);
    
            int userBookId = 0;
            if (c.moveToFirst()) {
                userBookId = getInt(c, "_id");
                if (userBookId != 0) {
                    ActiveBook activeBook = getActiveBook(userBookId);
                    if (activeBook != null) {
                        loadLocalSessionId(activeBook.getUserBook());
                        
                        Course offlineCourse = loadCourse(bookId, bookEditionId);
                        if (offlineCourse != null) {
                            int offlineCourseId = offlineCourse.getCourseId();
                            activeBook.getActiveCourse().setCourseId(offlineCourseId);
                            activeBook.getActiveCourse().setCourseUserId(offlineCourse.getCourseUserId());
                            Map<Integer, OfflineStatus> offlineMap = getChaptersAvailableOffline(bookId,
                                    bookEditionId, userBookId);
                            if ((offlineMap != null) && !offlineMap.isEmpty()) {
        
                                PearsonWebService webService = application.getWebService();
                                if (webService != null) {
                                    Note.NoteList notesReport = webService.fetchNotesReport(activeBook);
                                    saveNotesReport(notesReport, bookId, bookEditionId, offlineCourseId);
        
                                    List<Bookmark> bookmarks = webService.fetchBookmarks(activeBook);
                                    saveBookmarks(bookmarks, bookId, bookEditionId, offlineCourseId);
        
                                    // Go get all the notes and highlights for each one of the offline
                                    // chapters
                                    Note.NoteList noteList = null;
                                    for (Map.Entry<Integer, OfflineStatus> offlineChapter : offlineMap.entrySet()) {
                                        int chapterId = offlineChapter.getKey();
                                        noteList = webService.searchNotesByChapterId(
                                                activeBook.getUserBook(), chapterId, offlineCourseId);
                                        if ((noteList != null) && noteList.hasNotes()) {
                                            saveNotes(noteList, bookId, bookEditionId, offlineCourseId);
                                        }
                                        
                                        Highlight.HighlightList highlightsList = webService.getHighlightsByChapterId(
                                                userBook, chapterId, offlineCourseId);
                                        if ((highlightsList != null) && highlightsList.hasHighlights()) {
                                            saveHighlights(highlightsList.highlights,
                                                    bookId, bookEditionId, offlineCourseId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            c.close();
        }
    }


    protected void syncHighlights(UserBook userBook) {
        // pending states: 1 = new, 3 = edited, 4 = deleted
        syncHighlights(userBook, 1);
        syncHighlights(userBook, 3);
        syncHighlights(userBook, 4);
    }

    protected void syncHighlights(UserBook userBook, int pendingState) {
        PearsonWebService webService = application.getWebService();

        if (isOffline() || (webService == null)) {
            return;
        }

        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();

        String whereClause = "bookid=? AND bookeditionid=? AND pendingstate=?";
        String[] whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId),
                Integer.toString(pendingState) };
        List<Highlight> highlights = getHighlights(null, whereClause, whereArgs);

        if (highlights != null) {
            for (Highlight highlight : highlights) {
                switch (pendingState) {
                    case 1:
                        Highlight newHighlight = webService.saveHighlight(userBook, highlight);
                        if (newHighlight != null) {
                            highlight.setHighlightId(newHighlight.getHighlightId());
                            performHighlightDatabaseOperation(highlight, DBOperation.MarkCreateCompleted);
                        }
                        break;

                    case 3:
                        newHighlight = webService.saveHighlight(userBook, highlight);
                        if (newHighlight != null) {
                            performHighlightDatabaseOperation(highlight, DBOperation.MarkUpdateCompleted);
                        }
                        break;

                    case 4:
                        boolean success = webService.deleteHighlight(userBook, highlight);
                        if (success) {
                            // if remote highlight was deleted successfully, we can also remove it
                            // locally
                            removeHighlight(highlight);
                        }
                        break;

                }
            }
        }
    }

    protected int performHighlightDatabaseOperation(Highlight highlight, DBOperation operation) {
        int rowsAffected = performHighlightDatabaseOperation(userDatabase, highlight, operation);

        return rowsAffected;
    }

    protected int performHighlightDatabaseOperation(SQLiteDatabase database, Highlight highlight,
            DBOperation operation) {
        long bookId = highlight.getBookId();
        int bookEditionId = highlight.getBookEditionId();
        long highlightId = highlight.getHighlightId();
        int courseId = highlight.getCourseId();
        long pendingId = highlight.getPendingId();

        String tableName = "highlight";

        String whereClause = "bookid=? AND bookeditionid=? AND ";
        if (pendingId != 0) {
            // If we have a pending ID, we can use that instead
            whereClause += "pendingid";
        } else {
            whereClause += "highlightid";
        }
        whereClause += "=? AND coursid=?";

        String[] highlightArgs = {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                null,
                Integer.toString(courseId),
        };
        if (pendingId != 0) {
            highlightArgs[2] = Long.toString(pendingId);
        } else {
            highlightArgs[2] = Long.toString(highlightId);
        }

        int rowsAffected = 0;
        ContentValues values = new ContentValues();
        switch (operation) {
            case MarkForDeletion:
                values.put("pendingstate", 4);
                rowsAffected = database.update(tableName, values, whereClause, highlightArgs);

                break;

            case Delete:
                rowsAffected = database.delete(tableName, whereClause, highlightArgs);

                break;

            case MarkForCreation: {

                database.beginTransaction();
                database.delete(tableName, whereClause, highlightArgs);

                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("userbookid", highlight.getUserBookId());
                values.put("pageorder", highlight.getPageOrder());
                values.put("highlightid", highlight.getHighlightId());
                values.put("sharedacrosscourses",
                        highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate",
                        highlight.getLastModifiedDate());
                values.put("pendingid", highlight.getPendingId());
                values.put("pendingstate", 1);
                values.put("courseuserid", highlight.getCourseUserId());

                values.put("coursid", courseId);

                long rowId = database.insert(tableName, null, values);
                if (rowId >= 0) {
                    rowsAffected = 1;

                } else {
                    rowsAffected = 0;
                }
                database.setTransactionSuccessful();

                database.endTransaction();
                break;
            }

            case MarkCreateCompleted: {

                database.beginTransaction();
                database.delete(tableName, whereClause, highlightArgs);

                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("userbookid", highlight.getUserBookId());
                values.put("pageorder", highlight.getPageOrder());
                values.put("highlightid", highlight.getHighlightId());
                values.put("sharedacrosscourses",
                        highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate",
                        highlight.getLastModifiedDate());
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                values.put("courseuserid", highlight.getCourseUserId());

                values.put("coursid", courseId);

                long rowId = database.insert(tableName, null, values);
                if (rowId >= 0) {
                    rowsAffected = 1;

                } else {
                    rowsAffected = 0;
                }
                database.setTransactionSuccessful();

                database.endTransaction();
                break;
            }
            case MarkForUpdate:
                values.put("pageorder", highlight.getPageOrder());
                values.put("sharedacrosscourses",
                        highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate",
                        highlight.getLastModifiedDate());
                values.put("pendingstate", 3);

                rowsAffected = database.update(tableName, values, whereClause, highlightArgs);
                break;

            case MarkUpdateCompleted:
                values.put("pendingid", 0);
                values.put("pendingstate", 0);

                rowsAffected = database.update(tableName, values, whereClause, highlightArgs);

                break;

        }

        return rowsAffected;

    }



    //////////////////////////////////////////////////////////////////
    //
    //   Baskets
    //
    //////////////////////////////////////////////////////////////////


    private void saveBasket(ActiveBook activeBook, UserBook userBook,
            Basket.BasketCollection baskets, int courseId) {

        if ((baskets == null) || (baskets.getBaskets() == null)) {
            return;
        }

        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();

        // Only the TOC (type 1) and Glossary (type 2) baskets are saved
        for (Basket b : baskets.getBaskets()) {
            if ((b.getType() == 1) || (b.getType() == 2)) {

                String whereClause = "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?";
                if (activeBook != null) {
                    courseId = activeBook.getActiveCourse().getCourseId();
                }
                String[] whereArgs = new String[] { "" + bookId, "" + bookEditionId, "" + b.getId(),
                        "" + b.getLanguage(), "" + courseId };
                userDatabase.delete("basket",
                        whereClause,
                        whereArgs);

                ContentValues values = new ContentValues();
                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("basketid", b.getId());
                values.put("custom", b.getCustom());
                values.put("ipad", b.getIpad());
                values.put("language", b.getLanguage());
                values.put("courseid", courseId);
                values.put("name", b.getName());
                String tocLmdt = "";
                if (activeBook != null) {
                    tocLmdt = Long.toString(activeBook.getTocLmdt());
                }
                values.put("lmdt", tocLmdt);
                values.put("pageorder", b.getOrder());
                values.put("roletypeid", b.getRoleTypeId());
                values.put("type", b.getType());
                values.put("s", b.getBlahs());
                values.put("w", b.getBlahw());
                values.put("a", b.getBlaha());

                userDatabase.insert("basket", null, values);
            }
        }
    }

    private void saveBasketEntries(long bookId, int bookEditionId,
            Basket.BasketCollection basketCollection, int courseId) {
        if ((basketCollection == null) ||
                (basketCollection.getBaskets() == null) ||
                (basketCollection.getBaskets().size() != 1)) {
            // We currently don't support more than one basket being passed in at a time
            return;
        }

        Basket b = basketCollection.getBaskets().get(0);
        if ((b != null) && (b.getEntries() != null) &&
                ((b.getType() == 1) || (b.getType() == 2))) {
            
            String whereClause = "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?";
            String[] whereArgs = new String[] { "" + bookId, "" + bookEditionId, "" + b.getId(),
                    "" + b.getLanguage(), "" + courseId };
            userDatabase.delete("basketentry", whereClause, whereArgs);

            userDatabase.beginTransaction();

            for (int i = 0; i < b.getEntries().size(); i++) {
                BasketEntry be = b.getEntries().get(i);
                saveBasketEntry(bookId, bookEditionId, b.getId(), 0, be, i, b.getLanguage(), courseId);
            }

            userDatabase.setTransactionSuccessful();
            userDatabase.endTransaction();

        } else {
            Log.e("Pearson DataStore",
                    "Unable to save basket entries, TOC / Glossary basket was not fetched.");
        }

    }

    private void saveBasketEntry(long bookId, int bookEditionId, long basketId,
            int parentBasketEntryId, BasketEntry be, int childIndex, String language, int courseId) {

        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        values.put("bookeditionid", bookEditionId);
        values.put("basketentryid", be.getId());
        values.put("basketid", basketId);
        values.put("parentbasketentryid", parentBasketEntryId);
        values.put("childindex", childIndex);
        values.put("guid", be.getGuid());
        values.put("ipad", be.getIpad());
        values.put("level", be.getLevel());
        values.put("name", be.getName());
        values.put("roletypeid", be.getRoleTypeId());
        values.put("type", be.getType());
        values.put("courseid", courseId);
        if (be.getLink() != null) {
            values.put("printedpagenumber", be
                    .getLink().getValue());
        }
        values.put("language", language);

        userDatabase.insert("basketentry", null, values);

        if (be.getChildren() != null) {
            // Recursively add all children basket entries
            for (int i = 0; i < be.getChildren().size(); i++) {
                BasketEntry child = be.getChildren().get(i);
                saveBasketEntry(bookId, bookEditionId, basketId, be.getId(), child, i, language, courseId);
            }
        }
    }



    ///////////
    // Load
    ///////////

    private Basket.BasketCollection loadBaskets(long bookId, int bookEditionId) {
        return loadBaskets(bookId, bookEditionId, "", 0, 0);
    }

}
