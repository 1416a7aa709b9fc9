package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerSearchResult;
import com.melvivik.android.etext.database.asynctasks.SearchNotes;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Singleton
public class DataStore {

    protected static enum DBOperation {
        MarkForDeletion, Delete, MarkForCreation, MarkCreateCompleted, MarkForUpdate, MarkUpdateCompleted;
    }

    private SQLiteDatabase userDatabase;
    private PearsonApplication application;

    public Note.NoteList loadNotesReport(long bookId, int bookEditionId, int courseId) {
        Note.NoteList notesReport = new Note.NoteList();
        String tableName = "notesreport";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
        Cursor cursor = userDatabase.query(tableName, null, whereClause, whereClauseArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Note note = new Note();
                note.setBookId(getLong(cursor, "bookid"));
                note.setBookEditionId(getInt(cursor, "bookeditionid"));
                note.setCourseId(getInt(cursor, "courseid"));
                note.setPageNumber(getString(cursor, "printedpage"));
                note.setPageOrder(getInt(cursor, "absolutepage"));
                notesReport.addNote(note);
            } while (cursor.moveToNext());
        }
        cursor.close();

        notesReport.sortNotes();
        return notesReport;
    }

    public void addNotesReportEntry(long bookId, int bookEditionId, int courseId, String printedPageNumber, int absolutePageNumber) {
        String tableName = "notesreport";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(absolutePageNumber)};
        Cursor cursor = userDatabase.query(tableName, null, whereClause, whereClauseArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("bookid", bookId);
            values.put("bookeditionid", bookEditionId);
            values.put("courseid", courseId);
            values.put("absolutepage", absolutePageNumber);
            values.put("printedpage", printedPageNumber);

            userDatabase.insert(tableName, null, values);
        }
        cursor.close();

        ActiveBook currentBook = application.getCurrentBook();
        if (currentBook != null) {
            currentBook.addNotesReportEntry(printedPageNumber, absolutePageNumber);
        }
    }

    /**
     * Remove a specific notes report entry.
     *
     * @param absolutePageNumber the orderNumber property of the Page whose entry is to be removed
     */
    public void removeNotesReportEntry(long bookId, int bookEditionId, int courseId,
            int absolutePageNumber) {
        String tableName = "notesreport";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId),
                Integer.toString(courseId), Integer.toString(absolutePageNumber)};
        long deleted = userDatabase.delete(tableName, whereClause, whereClauseArgs);

        Log.d("Pearson DataStore", "removed notesreport entries: " + deleted);

        ActiveBook currentBook = application.getCurrentBook();
        if (currentBook != null) {
            currentBook.removeNotesReportEntry(absolutePageNumber);
        }
    }

    public void fetchBookmarksReport(BookmarkFetchCallback callback) {

        if(callback != null) {
            ActiveBook book = application.getCurrentBook();
            if (isOffline()) {
                // Offline: use the bookmarks already in memory, or fall back to the local database
                HashMap<Integer, Bookmark> bookmarks = book.getBookmarks();
                if (bookmarks != null && bookmarks.size() > 0) {
                    callback.bookmarkFetchCompleted(bookmarks);
                } else {
                    DataStoreBook b = book.getUserBook().getBook();
                    long bookId = b.getBookId();
                    int bookEditionId = b.getBookEditionId();
                    int courseId = book.getActiveCourse().getCourseId();
                    List<Bookmark> bookmarksList = loadBookmarks(bookId, bookEditionId, courseId);
                    HashMap<Integer, Bookmark> bookmarkMap = new HashMap<Integer, Bookmark>();
                    if (bookmarksList != null) {
                        for (Bookmark bookmark : bookmarksList) {
                            bookmarkMap.put(bookmark.getPageOrder(), bookmark);
                        }
                    }
                    book.setBookmarks(bookmarkMap);
                    callback.bookmarkFetchCompleted(bookmarkMap);
                }
            } else
            {
                FetchBookmarksReport fbp = new FetchBookmarksReport(book, callback);
                fbp.execute();
            }
        }
    }

    protected List<Bookmark> loadBookmarks(long bookId, int bookEditionId, int courseId) {
        String tableName = "bookmark";
        String whereClause = "bookid = ? AND bookeditionid = ? AND courseid = ? AND (pendingstate!=4 OR pendingstate IS NULL)";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};

        Cursor cursor = userDatabase.query(tableName, null, whereClause, whereClauseArgs, null, null, null);

        List<Bookmark> bookmarks = null;
        if (cursor.moveToFirst()) {
            bookmarks = new ArrayList<Bookmark>();
            do {
                Bookmark b = new Bookmark();
                b.setPageOrder(cursor.getInt(cursor.getColumnIndex("pageorder")));
                b.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                b.setLastModifiedDate(cursor.getLong(cursor.getColumnIndex("lastmodifieddate")));
                b.setCourseUserId(getInt(cursor, "courseuserid"));
                bookmarks.add(b);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return bookmarks;
    }

    protected void saveBookmarks(List<Bookmark> bookmarks, long bookId, int bookEditionId, int courseId) {
        if (bookmarks != null) {
            Log.d("Pearson DataStore", "saving bookmarks in the database");

            userDatabase.beginTransaction();
            
            // Delete the existing bookmarks for this book and course
            // before the new bookmarks are inserted
            String deleteWhereClause = "bookid=? AND bookeditionid=? AND courseid =? ";
            String[] deleteWhereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId),
                                              Integer.toString(courseId)};
            userDatabase.delete("bookmark", deleteWhereClause, deleteWhereClauseArgs);
            
            try {
                for (Bookmark bookmark : bookmarks) {
                    insertBookmark(bookmark, bookId, bookEditionId, courseId);
                }
                userDatabase.setTransactionSuccessful();
            } finally {
                userDatabase.endTransaction();
            }
        }
    }

    protected void insertBookmark (Bookmark bookmark, long bookId, int bookEditionId, int courseId) {
        String deleteWhereClause = "bookid=? AND bookeditionid=? AND courseid =? AND pageorder=?";
        String[] deleteWhereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId),
                    Integer.toString(courseId), Integer.toString(bookmark.getPageOrder())};
        userDatabase.delete("bookmark", deleteWhereClause, deleteWhereClauseArgs);

        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        values.put("bookeditionid", bookEditionId);
        values.put("pagenumber", bookmark.getPageNumber());
        values.put("pageorder", bookmark.getPageOrder());
        values.put("lastmodifieddate", bookmark.getLastModifiedDate());
        values.put("courseuserid", Long.valueOf(bookmark.getCourseUserId()));
        values.put("courseid", courseId);

        userDatabase.insert("bookmark", null, values);
    }

    private void setPageBookmark(boolean bookmark, long bookId, int bookEditionId, int pageOrder, int courseId) {
        ContentValues valuesCache = new ContentValues();
        valuesCache.put("isBookmark", (bookmark ? 1 : 0));

        boolean isInstructor = application.isInstructor();

        if (isInstructor) {
            String whereClauseCache = "bookId=? AND bookEditionId=? AND absolutePageNumber=? AND courseid=?";

            String[] whereClauseArgsCache = {Long.toString(bookId), Integer.toString(bookEditionId),
                                              Integer.toString(pageOrder), Integer.toString(courseId)};
            userDatabase.update("pagecache", valuesCache, whereClauseCache, whereClauseArgsCache);
        } else {
            String whereClauseCache = "bookId=? AND bookEditionId=? AND absolutePageNumber=?";

            String[] whereClauseArgsCache = {Long.toString(bookId), Integer.toString(bookEditionId),
                    Integer.toString(pageOrder)};
            userDatabase.update("pagecache", valuesCache, whereClauseCache, whereClauseArgsCache);
        }
    }

    /**
     * Remove a specific bookmark.
     *
     * @param pageOrder The pageOrder of the bookmark to remove
     */
    protected void removeBookmark(int pageOrder, long bookId, int bookEditionId, int courseId) {
        Log.d("Pearson DataStore", "removing bookmark from database");

        String tableName = "bookmark";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND pageorder=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)};
        long deleted = userDatabase.delete(tableName, whereClause, whereClauseArgs);

        if (deleted > 0) {
            Log.d("Pearson DataStore", "Bookmark removed from database");
        } else {
            Log.e("Pearson DataStore", String.format("Error: Bookmark was not removed from database; bookId=%d, bookEditionId=%d, pageOrder=%d", bookId, bookEditionId, pageOrder));
        }

        setPageBookmark(false, bookId, bookEditionId, pageOrder, courseId);
    }

    protected void setBookmarkPendingState(int pageOrder, long bookId, int bookEditionId, int pendingState) {
        Log.d("Pearson DataStore", "setting pending state for bookmark");

        String tableName = "bookmark";
        String whereClause = "bookid=? AND bookeditionid=? AND pageorder=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder)};

        ContentValues values = new ContentValues();
        values.put("pendingstate", pendingState);

        long updated = userDatabase.update(tableName, values, whereClause, whereClauseArgs);

        if (updated > 0) {
            Log.d("Pearson DataStore", "set pending state on bookmark successfully");
        } else {
            Log.d("Pearson DataStore", "could not set pending state on bookmark");
        }
    }

    protected void syncBookmarks(final UserBook userBook) {
        if (!isOffline()) {
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();
            ActiveBook activeBook = getActiveBookByBookId(bookId);

            String tableName = "bookmark";
            String whereClause = "bookid=? AND bookeditionid=? AND pendingstate!=?";
            String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(0)};
            String[] columns = {"pageorder", "pendingstate", "courseid"};

            Cursor cursor = userDatabase.query(tableName, columns, whereClause, whereClauseArgs, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    boolean shouldBookmark;

                    int pendingState = getInt(cursor, "pendingstate");

                    if (pendingState == 1) {
                        shouldBookmark = true;
                    } else {
                        shouldBookmark = false;
                    }

                    int pageOrder = getInt(cursor, "pageorder");
                    int courseId = getInt(cursor, "courseid");
                    Page page = cachedPageForAbsolutePageNumber(pageOrder, bookId, bookEditionId, courseId);

                    // We must set the Active Book course user id
                    // from the database.
                    Course course = loadCourse(bookId, bookEditionId);
                    activeBook.getActiveCourse().setCourseUserId(course.getCourseUserId());

                    boolean bookmarkSuccessful = application.getWebService().setBookmark(shouldBookmark, activeBook, page);

                    if (bookmarkSuccessful && shouldBookmark) {
                        setBookmarkPendingState(pageOrder, bookId, bookEditionId, 0);
                    } else if (bookmarkSuccessful) {
                        removeBookmark(pageOrder, bookId, bookEditionId, courseId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Fetch a thumbnail image and hand it to the given receiver.
     *
     * @param filename - name of the thumbnail file including the image file extension
     * @param tag - the tag is used to identify the image asset on the client.
     * @param imageReceiver - receives the downloaded thumbnail.
     */
    public void getImageThumbnailForImageView(String filename,
                                              Object tag,
                                              SimpleImageDownloader.ImageReceiver imageReceiver) {

            // The thumbnail path is built from the current book's assets url.
            ActiveBook currentBook = application.getCurrentBook();
            String url = currentBook.getUserBook().getEbookAssetsUrl()
                    + "/"
                    + ((PearsonWebClient) application.getWebService()).getConfiguration().getThumbnailFolderName()
                    + "/" + filename;

            SimpleImageDownloader.ImageRequest r =
                    new SimpleImageDownloader.ImageRequest(url, true, tag, imageReceiver);

            SimpleImageDownloader imgDownloader = SimpleImageDownloader.getInstance();
            imgDownloader.downloadImage(r);
    }

    /**
     * Retrieves all notes for a given page, both from the remote server, if online, and from the local database.
     */
    public Note.NoteList getNotes(ActiveBook activeBook, int pageOrder) {
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        Course course = activeBook.getActiveCourse();
        int courseId = -1;
        if (course != null) {
            courseId = activeBook.getActiveCourse().getCourseId();
        }

        if (!isOffline()) {
            PearsonWebService webService = application.getWebService();
            Note.NoteList notelist = webService.fetchNotes(activeBook, pageOrder);

            deleteNotesForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);

            // Only save the notes if there are notes to be saved.
            if (notelist != null && notelist.hasNotes()) {
                saveNotes(notelist, bookId, bookEditionId, courseId);
            }
        }

        return getNotes(bookId, bookEditionId, pageOrder, courseId);
    }

    public Note.NoteList getNotes(long bookId, long bookEditionId, int pageOrder, int courseId) {
        String selection = "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate<4 AND courseid=?";
        String[] selectionArgs = {Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(pageOrder), Integer.toString(courseId)};

        return getNotes(null, selection, selectionArgs);
    }

    /**
     * Check the local shelf for any expired books.
     *
     * @return True if there are expired books, false otherwise.
     */
    public boolean bookshelfHasExpiredBooks() {
        boolean booksExpired = false;
        if (userDatabase != null) {
            Cursor c = userDatabase.rawQuery("SELECT bookid, subscriptionstatus FROM userbook", new String[] { });
            if (c.moveToFirst()) {
                do {
                    int subscriptionStatus = c.getInt(c.getColumnIndex("subscriptionstatus"));
                    if (subscriptionStatus == 2) {
                        booksExpired = true;
                        break;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return booksExpired;
    }

    public Note.NoteList getNotes(String[] columns, String selection, String[] selectionArgs) {
        String tableName = "note";
        Cursor cursor = userDatabase.query(tableName, columns, selection, selectionArgs, null, null, null);

        List<Note> notes = null;
        if (cursor.moveToFirst()) {
            notes = new ArrayList<Note>();
            do {
                Note note = new Note();
                note.setPageOrder(cursor.getInt(cursor.getColumnIndex("pageorder")));
                note.setNoteId(cursor.getLong(cursor.getColumnIndex("noteid")));
                note.setShareAcrossCourses(cursor.getString(cursor.getColumnIndex("sharedacrosscourses")));
                note.setShareWithStudents(cursor.getString(cursor.getColumnIndex("sharedwithstudents")));
                note.setX(cursor.getInt(cursor.getColumnIndex("xcoord")));
                note.setY(cursor.getInt(cursor.getColumnIndex("ycoord")));
                note.setNoteType(cursor.getInt(cursor.getColumnIndex("notetype")));
                note.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
                note.setRoleTypeId(cursor.getInt(cursor.getColumnIndex("roletypeid")));
                note.setPageId(cursor.getLong(cursor.getColumnIndex("pageid")));
                note.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                note.setLastModifiedDate(cursor.getLong(cursor.getColumnIndex("lastmodifieddate")));
                note.setPendingId(getLong(cursor, "pendingid"));
                note.setBookId(getLong(cursor, "bookid"));
                note.setBookEditionId(getInt(cursor, "bookeditionid"));
                note.setUserBookId(getLong(cursor, "userbookid"));
                note.setCourseUserId(getLong(cursor, "courseuserid"));
                note.setCourseId(getInt(cursor, "courseid"));
                notes.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Note.NoteList noteList = new Note.NoteList();
        noteList.setNotes(notes);
        return noteList;
    }

    protected void deleteHighlightsForPageRange(long bookId, long bookEditionId, int courseId, int startPage, int endPage) {
        String tableName = "highlight";
        String whereClause = "bookid=? AND bookeditionid=? AND coursid=? AND pageorder>=? AND pageorder<=?";
        String[] whereClauseArgs = {Long.toString(bookId), Long.toString(bookEditionId),Integer.toString(courseId), Integer.toString(startPage), Integer.toString(endPage)};
        userDatabase.delete(tableName, whereClause, whereClauseArgs);
    }

    protected void deleteNotesForPageRange(long bookId, long bookEditionId, int courseId, int startPage, int endPage) {
        String tableName = "note";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND pageorder>=? AND pageorder<=?";
        String[] whereClauseArgs = {Long.toString(bookId), Long.toString(bookEditionId),Integer.toString(courseId), Integer.toString(startPage), Integer.toString(endPage)};
        userDatabase.delete(tableName, whereClause, whereClauseArgs);
    }

    public Note saveNote(UserBook book, Note note) {
        DBOperation prelim;
        DBOperation post;

        if (note.getNoteId() == 0 && note.getPendingId() != 0) {
            prelim = DBOperation.MarkForCreation;
            post = DBOperation.MarkCreateCompleted;
        } else {
            prelim = DBOperation.MarkForUpdate;
            post = DBOperation.MarkUpdateCompleted;
        }

        performNoteDatabaseOperation(note, prelim);

        Note savedNote = null;
        if (!isOffline()) {
            // Always use the course user id and course id of the current course.
            note.setCourseUserId(application.getCurrentBook().getActiveCourse().getCourseUserId());
            note.setCourseId(application.getCurrentBook().getActiveCourse().getCourseId());
            PearsonWebService webService = application.getWebService();
            savedNote = webService.saveNote(book, note);
            if (savedNote != null) {
                note.setNoteId(savedNote.getNoteId());
                performNoteDatabaseOperation(note, post);
            } else {
                savedNote = note;
            }
        }

        return savedNote;
    }

    protected void saveNotes(Note.NoteList notelist, long bookId, long bookEditionId, int courseId) {
        if (notelist != null) {
            Log.d("Pearson DataStore", "saving notes in the database");

            String tableName = "note";
            userDatabase.beginTransaction();
            try {
                if (notelist.hasNotes()) {
                    for (Note note : notelist.getNotes()) {
                        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND noteid=? AND pendingid=?";
                        String[] whereClauseArgs = {Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Long.toString(note.getNoteId()), Long.toString(note.getPendingId())};
                        userDatabase.delete(tableName, whereClause, whereClauseArgs);

                        ContentValues values = new ContentValues();
                        values.put("bookid", bookId);
                        values.put("bookeditionid", bookEditionId);
                        values.put("courseid", courseId);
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
                        values.put("pendingstate", 0);
                        values.put("courseuserid", note.getCourseUserId());

                        userDatabase.insert(tableName, null, values);
                    }
                }
                userDatabase.setTransactionSuccessful();
            } finally {
                userDatabase.endTransaction();
            }
        }
    }

    public boolean deleteNote(UserBook book, Note note) {
        ActiveBook currentBook = application.getCurrentBook();
        ActivePage page = currentBook.getCachedPage(note.getPageNumber());
        if (page != null && page.getNotes() != null) {
            page.removeNote(note);

            if (page.getNotes().size() == 0) {
                application.getCurrentBook().removeNotesReportEntry(page.getAbsolutePageNumber());
            }
        }

        performNoteDatabaseOperation(note, DBOperation.MarkForDeletion);

        if (!isOffline()) {
            PearsonWebService webService = application.getWebService();
            boolean noteDeleted = webService.deleteNote(book, note);
            if (noteDeleted) {
                removeNote(note);
            }
        }

        return true;
    }

    /**
     * Remove a specific note.
     *
     * @param note The note to remove
     */
    protected void removeNote(Note note) {
        Log.d("Pearson DataStore", "removing note from database");

        if (performNoteDatabaseOperation(note, DBOperation.Delete) > 0) {
            Log.d("Pearson DataStore", "Note removed from database");
        } else {
            Log.d("Pearson DataStore", "Error: Note was not removed from database");
        }
    }

    public void searchNotes(HashMap<String, String> noteSearchParams, NotesManagerSearchResult.NoteSearchCallback nsc) {
        if (nsc != null && noteSearchParams != null) {
            SearchNotes snp = new SearchNotes(application.getWebService(), application.getCurrentBook(), noteSearchParams, nsc);
            snp.execute();
        }
    }

    protected void syncNotes(final UserBook userBook) {
        syncNotes(userBook, 1);
        syncNotes(userBook, 3);
        syncNotes(userBook, 4);
    }
}
