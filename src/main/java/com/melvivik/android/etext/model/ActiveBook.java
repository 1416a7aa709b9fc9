/*
 * Holds the in-memory state of one opened book: its user book record, settings, course list and
 * active course, bookmarks, notes report, baskets, languages, search history and feature flags.
 * Loaded pages sit in a bounded LRU cache keyed by absolute page number, mirrored by a map keyed
 * by printed page number. The inner PageCache keeps that mirror in step whenever the cache drops
 * or replaces an entry. Changing the active course resets the user book's last-accessed course,
 * clears bookmarks and wipes annotations on every cached page. The course-changing paths need a
 * non-null user book.
 */
package com.melvivik.android.etext.model;

import android.util.LruCache;

import com.melvivik.android.etext.controller.notesmanager.NotesManagerSaveState;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built either as a failed placeholder with the no-argument constructor, or fully with the
 * three-argument one, which the course, cache and bookmark methods rely on.
 */
public class ActiveBook {

    public static final String DEFAULT_HOTSPOT_COLOR = "#FFCC99";
    private static final String TAG = "ActiveBook";
    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so at most seven pages
     * stay cached before the least recently used one is evicted.
     */
    private static final int PAGE_CACHE_MAX_ENTRIES = 7;

    private UserBook userBook;
    private BookSettings settings;
    private HashMap<Integer, String> bookIcons;
    private HashMap<Integer, Bookmark> bookmarks;
    private boolean success;
    private Chapter.ChapterList chapters;
    private boolean hasAudioSyncButton = false;
    private boolean hasTwoPageView = true;
    private boolean hasPortraitView = true;
    private boolean hasGlossaryButton = false;
    private boolean underlineHotspot = false;
    private int regionHotspotAlpha = 128;
    private String underlineHotspotColor = "#0000FF";
    private int underlineHotspotThickness = 3;
    private String hotspotColor = DEFAULT_HOTSPOT_COLOR; 
    private boolean launchedOffline = false;
    private boolean launchedOnline = false;
    private boolean hasshowlinksbutton = false;
    private boolean hasNotesManager = true;
    private boolean hasSearchButton = true;

    /**
     * Starts null in the failed-book constructor and as an empty set in the full constructor.
     */
    private Set<Integer> pagesRequested = null;
    
    private NotesManagerSaveState notesManagerSaveState = new NotesManagerSaveState();
    private int savedSearchChapter = 0;
    
    private Course.CourseList courses;
    private int activeCourseId;
    private Course activeCourse;
    private Course pendingActiveCourse;
    
    private PageCache cachedPages;
    /**
     * Secondary index over the same ActivePage objects held in cachedPages, kept in step by
     * PageCache.entryRemoved and cachePage.
     */
    private Map<String, ActivePage> cachedPagesByPrintedPageNumber;
    private Basket.BasketCollection rootBaskets;
    private Note.NoteList notesReport;
    private Language.LanguageList languages;
    private AudioTextSetting.AudioTextSettingsList audioTextSettings;
    private List<SearchTextResult.SearchTextResultList> searchTextHistory;

    private boolean bookmarksInitialized;
    
    /**
     * Creates a book that was not loaded successfully.
     */
    public ActiveBook() {
    	setSuccess(false);
    }

    /**
     * Fields are set in this order on purpose: setActiveCourse at the end calls
     * userBook.setLastAccessedCourseId, clears bookmarks and walks cachedPagesByPrintedPageNumber,
     * so all three must already be non-null.
     */
    public ActiveBook(UserBook userBook, Course activeCourse, BookSettings settings) {
        setUserBook(userBook);
        setSettings(settings);
        setBookmarks(new HashMap<Integer, Bookmark>());
        setBookIcons(new HashMap<Integer, String>());
        setSuccess(true);
        setSearchTextHistory(new ArrayList<SearchTextResult.SearchTextResultList>());
        cachedPages = new PageCache(PAGE_CACHE_MAX_ENTRIES);
        cachedPagesByPrintedPageNumber = new HashMap<String, ActivePage>();
        bookmarks = new HashMap<Integer, Bookmark>();
        bookmarksInitialized = false;

        setActiveCourse(activeCourse);
        this.courses = new Course.CourseList();
        this.pagesRequested = new HashSet<Integer>();
    }
    
    public boolean isHasshowlinksbutton() {
		return hasshowlinksbutton;
	}

	public void setHasshowlinksbutton(boolean hasshowlinksbutton) {
		this.hasshowlinksbutton = hasshowlinksbutton;
	}
	
	public boolean isHasNotesManager() {
		return hasNotesManager;
	}

	public void setHasNotesManager(boolean hasNotesManager) {
		this.hasNotesManager = hasNotesManager;
	}

	public boolean isHasSearchButton() {
		return hasSearchButton;
	}

	public void setHasSearchButton(boolean hasSearchButton) {
		this.hasSearchButton = hasSearchButton;
	}

	/**
	 * LRU cache of pages by absolute page number, which also updates the printed-number map so
	 * that lookups through it never return a page the cache has dropped.
	 */
	private class PageCache extends LruCache<Integer, ActivePage> {

        public PageCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, ActivePage oldValue, ActivePage newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Replacement case: the old page's printed number is unmapped before the new page is
            // mapped, so a replacement with a different printed number leaves no stale entry.
            if(!evicted && newValue != null) {
                if(newValue != null) {
                    cachedPagesByPrintedPageNumber.remove(getCacheKeyForPrintedPageNumber(oldValue));
                    cachedPagesByPrintedPageNumber.put(getCacheKeyForPrintedPageNumber(newValue), newValue);
                }
            } else {
                Log.d(TAG, "Evicted page " + oldValue);
                cachedPagesByPrintedPageNumber.remove(getCacheKeyForPrintedPageNumber(oldValue));
            } 
        }
        
    }
    
    /**
     * Needs p.getPage() to be set, so only pages built from a Page, or given one with setPage, can
     * be cached.
     */
    private int getCacheKey(ActivePage p) {
        return p.getPage().getAbsolutePageNumber();
    }
    
    private String getCacheKeyForPrintedPageNumber(ActivePage p) {
        return p.getPage().getPrintedPageNumber();
    }
    
    public ActivePage getCachedPage(int absolutePageNumber) {
        return cachedPages.get(absolutePageNumber);
    }
    
    public ActivePage getCachedPage(String printedPageNumber) {
        return cachedPagesByPrintedPageNumber.get(printedPageNumber);
    }
    
    /**
     * If this put evicts or replaces an older page, entryRemoved runs inside put and updates the
     * printed-number map before the next line maps the new page.
     */
    public void cachePage(ActivePage p) {
        cachedPages.put(getCacheKey(p), p);
        cachedPagesByPrintedPageNumber.put(getCacheKeyForPrintedPageNumber(p), p);
    }
    
    /**
     * Removes every cached page whose absolute page number is not among the given pages. For
     * example, with 7 pages cached and 2 kept, numberCleaned is 7 − 2 = 5.
     */
    public void trimPageCacheExcepting(List<ActivePage> pages) {
        HashSet<Integer> pagesNotToRemove = new HashSet<Integer>();
        for(ActivePage p : pages) {
            pagesNotToRemove.add(getCacheKey(p));
        }
        int numberCleaned = cachedPages.size();
        // Iterates a snapshot copy of the keys so that remove() inside the loop does not modify
        // the collection being iterated.
        Set<Integer> cachedPageKeys = cachedPages.snapshot().keySet();
        for(int absolutePageNumber : cachedPageKeys) {
            if(!pagesNotToRemove.contains(absolutePageNumber)) {
                cachedPages.remove(absolutePageNumber);
            }
        }
        numberCleaned -= cachedPages.size();
        Log.d(TAG, String.format("Cleaned %d pages from page cache", numberCleaned));
    }
    
    public NotesManagerSaveState getNotesManagerSaveState() {
        return notesManagerSaveState;
    }
    
    public int getSavedSearchChapter() {
        return savedSearchChapter;
    }
    
    public void setSavedSearchChapter(int chapter) {
        savedSearchChapter = chapter;
    }
    
    public Course.CourseList getCourseList() {
        return courses;
    }

    /**
     * A null list or a list with null courses leaves the current list untouched. Otherwise the
     * contents are copied into the existing list object, then the active course is checked against
     * the new contents.
     */
    public void updateCourseList(Course.CourseList list) {
        if (list == null || list.getCourses() == null)
            return;
        List<Course> tmp = courses.getCourses();
        tmp.clear();
        tmp.addAll(list.getCourses());

        checkActiveCourse();
    }

    /**
     * A course whose id is already listed replaces that entry in place. An unmatched course is
     * only inserted when the list already has entries, and when the first entry has id 0 that
     * entry is dropped first.
     */
    public void addCourse(Course c) {
        boolean found = false;
        for (int i = 0; i < courses.getCourses().size(); i++) {
            if (courses.getCourses().get(i).getCourseId() == c.getCourseId()) {
                found = true;
                courses.getCourses().set(i, c);
                break;
            }
        }

        if (!found && courses.hasCourses()) {
            Course zeroeth = courses.getCourses().get(0);
            // if the courseId for this course was 0 (user hasn't picked a
            // course) then remove self study
            if (c.getCourseId() == zeroeth.getCourseId()
                    || zeroeth.getCourseId() == 0) {
                courses.getCourses().remove(0);
            }

            // new courses get added to the front of the list
            courses.getCourses().add(0, c);
        }
    }

    /**
     * Keeps the user book's last-accessed course id unless no listed course has that id. In that
     * case the last course flagged isDefault is chosen, else the course with id -1 if one exists,
     * else null. For example, with last-accessed id 5 and courses 3 (default) and 7, course 3
     * becomes active. An empty or null list, or a null user book, changes nothing.
     */
    public void checkActiveCourse() {
        if (userBook == null)
            return;

        int activeCourseId = userBook.getLastAccessedCourseId();
        boolean activeExists = false;
        Course defaultCourse = null;
        if (courses != null && courses.hasCourses()) {
            for (Course c : courses.getCourses()) {
                if (c.isDefault())
                    defaultCourse = c;

                if (c.getCourseId() == activeCourseId)
                    activeExists = true;
            }

            if (!activeExists) {
                if (defaultCourse == null) {
                    // no default course, and active course no longer exists...
                    // just set the active course to self study
                    Course selfStudy = courses.getCourseForId(-1);
                    if(selfStudy != null)
                        defaultCourse = selfStudy;
                }

                // A null course here sets activeCourse to null without clearing bookmarks or
                // annotations, because setActiveCourse(Course) only forwards non-null courses.
                setActiveCourse(defaultCourse);
            }
        }
    }
    
    public Course getActiveCourse() {
        checkActiveCourse();

        return activeCourse;

    }
    
    /**
     * Records the id and writes it to the user book, so userBook must be non-null. It does not
     * change the activeCourse field; only setActiveCourse(Course) does that.
     */
    public void setActiveCourse(int courseId) {

        activeCourseId = courseId;
        userBook.setLastAccessedCourseId(activeCourseId);

        // clear annotations as they're probably wrong now...
        bookmarks.clear();

        // Only pages reachable through the printed-number map are cleared, which matches the pages
        // held in the LRU cache.
        for (ActivePage ap : cachedPagesByPrintedPageNumber.values()) {
            ap.clearAnnotations();
        }
    }
    
    public void setActiveCourse(Course course) {
        activeCourse = course;
        if(course != null) {
            setActiveCourse(course.getCourseId());
        }
    }

    public Course getPendingActiveCourse() {
		return pendingActiveCourse;
	}

	public void setPendingActiveCourse(Course pendingActiveCourse) {
		this.pendingActiveCourse = pendingActiveCourse;
	}
    
    public HashMap<Integer, Bookmark> getBookmarks() {
        return bookmarks;
    }
    
    /**
     * Rebuilds the existing icon map in place, keyed by icon type id. A later icon with the same
     * type id overwrites the earlier one, and a null list leaves the map empty.
     */
    public void setBookIcons(BookIconList iconList) {
        bookIcons.clear();
        if (iconList != null) {
            for (BookIcon bi : iconList.icons)
                bookIcons.put(bi.getIconTypeId(), bi.getImagePath());
        }
    }
    
    public String getBookIconUrlForTypeId(int typeId) {
        return getBookIcons().get(typeId);
    }
    
    public boolean bookmarksInitialized() {
        return bookmarksInitialized;
    }
    
    /**
     * Marks bookmarks as loaded even when newBookmarks is null, in which case the existing entries
     * are kept. Bookmarks are keyed by page order, so two with the same page order leave only the
     * later one.
     */
    public void setBookmarks(List<Bookmark> newBookmarks) {
        
        if (bookmarks == null)
            bookmarks = new HashMap<Integer, Bookmark>();

        bookmarksInitialized = true;

        if (newBookmarks != null) {
            bookmarks.clear();
            for (Bookmark b : newBookmarks)
                bookmarks.put(b.getPageOrder(), b);
        }
    }
    
    public void addBookmark(Bookmark bookmark) {
        getBookmarks().put(bookmark.getPageOrder(), bookmark);
    }
    
    public void removeBookmark(int pageOrder) {
        getBookmarks().remove(pageOrder);
    }
    
    /**
     * Search terms are compared ignoring case, so a repeated term keeps its older results in place
     * and the new list is dropped. A new term goes to index 0, making the history newest-first.
     */
    public void addSearchTextResult(SearchTextResult.SearchTextResultList results) {
        for(SearchTextResult.SearchTextResultList r : getSearchTextHistory()) {
            if(r.getSearchTerm().equalsIgnoreCase(results.getSearchTerm())) {
                return;
            }
        }
        getSearchTextHistory().add(0, results);
    }
    
    /**
     * position must be a valid index in the history; the entry at that index is moved to index 0
     * and the entries before it shift down by one.
     */
    public void moveSearchTextResultToFront(int position) {
        SearchTextResult.SearchTextResultList r = getSearchTextHistory().remove(position); // remove from the old location
        getSearchTextHistory().add(0, r); // add to the front
    }
    
    public Basket getBasket(long basketId) {
        if(getRootBaskets() != null) {
            for(Basket b : getRootBaskets().getBaskets()) {
                if(b.getId() == basketId) {
                    return b;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Replaces the root basket with the same id. A basket with no matching id, or a call before
     * root baskets are set, changes nothing.
     */
    public void setBasket(Basket basket) {
        if(getRootBaskets() != null) {
            for(int i = 0; i < getRootBaskets().getBaskets().size(); i++) {
                Basket b = getRootBaskets().getBaskets().get(i);
                if(b.getId() == basket.getId()) {
                    getRootBaskets().getBaskets().set(i, basket);
                    return;
                }
            }
        }
    }
    
    /**
     * Returns -1 until root baskets have been set.
     */
    public long getTocLmdt() {
        if(rootBaskets == null) {
            return -1;
        }
        
        return rootBaskets.getTocLmdt();
    }

    public Basket getBasketByType(int type) {
        if(getRootBaskets() != null) {
            for(Basket b : getRootBaskets().getBaskets()) {
                if(b.getType() == type) {
                    return b;
                }
            }
        }

        return null;
    }

    public void setRootBaskets(Basket.BasketCollection bc) {
        if (rootBaskets == null)
            rootBaskets = new Basket.BasketCollection();

        rootBaskets = bc;
    }

    public BookSettings getSettings() {
        return settings;
    }

    public void setSettings(BookSettings settings) {
        this.settings = settings;
    }
    
    public UserBook getUserBook() {
        return userBook;
    }

    public void setUserBook(UserBook userBook) {
        this.userBook = userBook;
    }
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public HashMap<Integer, String> getBookIcons() {
        return bookIcons;
    }

    public void setBookIcons(HashMap<Integer, String> bookIcons) {
        this.bookIcons = bookIcons;
    }

    public void setBookmarks(HashMap<Integer, Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public AudioTextSetting.AudioTextSettingsList getAudioTextSettings() {
    	return audioTextSettings;
    }
    
    public void setAudioTextSettings(AudioTextSetting.AudioTextSettingsList ats) {
    	audioTextSettings = ats;
    }

    public List<SearchTextResult.SearchTextResultList> getSearchTextHistory() {
        return searchTextHistory;
    }

    public void setSearchTextHistory(List<SearchTextResult.SearchTextResultList> searchTextHistory) {
        this.searchTextHistory = searchTextHistory;
    }

    public Chapter getChapter(int chapterId) {
        Chapter result = null;
        if(chapters != null && chapters.hasChapters()) {
            for(Chapter c : chapters.getChapters()) {
                if(c.getChapterId() == chapterId) {
                    result = c;
                    break;
                }
            }
        }
        return result;
    }
    
    public boolean hasChapters() {
        return chapters != null && chapters.hasChapters();
    }
    
    public Chapter.ChapterList getChapters() {
        return chapters;
    }
    
    public void setChapters(Chapter.ChapterList chapters) {
        this.chapters = chapters;
    }
    
    public Basket.BasketCollection getRootBaskets() {
        return rootBaskets;
    }
    
    public boolean hasAudioSyncButton() {
        return hasAudioSyncButton;
    }
    
    public void setHasAudioSyncButton(boolean hasAudioSyncButton) {
        this.hasAudioSyncButton = hasAudioSyncButton;
    }
    
    public boolean hasTwoPageView() {
        return hasTwoPageView;
    }
    
    public void setHasTwoPageView(boolean hasTwoPageView) {
        this.hasTwoPageView = hasTwoPageView;
    }

    public boolean hasPortraitView() {
        return hasPortraitView;
    }

    public void setHasPortraitView(boolean hasPortraitView) {
        this.hasPortraitView = hasPortraitView;
    }

    public boolean isUnderlineHotspot() {
        return underlineHotspot;
    }

    public void setUnderlineHotspot(boolean underlineHotspot) {
        this.underlineHotspot = underlineHotspot;
    }

    public int getRegionHotspotAlpha() {
        return regionHotspotAlpha;
    }

    public void setRegionHotspotAlpha(int regionHotspotAlpha) {
        this.regionHotspotAlpha = regionHotspotAlpha;
    }

    public String getUnderlineHotspotColor() {
        return underlineHotspotColor;
    }

    public void setUnderlineHotspotColor(String underlineHotspotColor) {
        this.underlineHotspotColor = underlineHotspotColor;
    }

    public int getUnderlineHotspotThickness() {
        return underlineHotspotThickness;
    }

    public void setUnderlineHotspotThickness(int underlineHotspotThickness) {
        this.underlineHotspotThickness = underlineHotspotThickness;
    }

    public String getHotspotColor() {
        return hotspotColor;
    }

    public void setHotspotColor(String hotspotColor) {
        this.hotspotColor = hotspotColor;
    }
    
    /**
     * Copies the given notes into this book's own list, so later changes to the caller's list do
     * not affect the report. A null list or null notes leaves the report empty.
     */
    public void setNotesReport(Note.NoteList noteList) {

        if (notesReport == null)
            notesReport = new Note.NoteList();

        notesReport.getNotes().clear();
        if (noteList != null && noteList.getNotes() != null) {
            notesReport.getNotes().addAll(noteList.getNotes());
        }
    }
    
    public Note.NoteList getNotesReport() {
        return notesReport;
    }
    
    /**
     * Allows at most one report entry per page order. A new entry is tagged with the active
     * course's user and course ids when a course is active, and the list is re-sorted. Returns
     * false when an entry for that page order already exists.
     */
    public boolean addNotesReportEntry(String printedPage, int pageOrder) {
        if (notesReport == null)
            notesReport = new Note.NoteList();
        else if (notesReport.getNotes() == null)
            notesReport.setNotes(new ArrayList<Note>());

        boolean entryExists = false;
        for (Note n : notesReport.getNotes()) {
            if (n.getPageOrder() == pageOrder) {
                entryExists = true;
                break;
            }
        }

        if (!entryExists) {
            Note note = new Note();
            note.setPageNumber(printedPage);
            note.setPageOrder(pageOrder);
            if (activeCourse != null) {
                note.setCourseUserId(activeCourse.getCourseUserId());
                note.setCourseId(activeCourse.getCourseId());
            }
            notesReport.getNotes().add(note);
            notesReport.sortNotes();
            return true;
        }

        return false;
    }
    
    /**
     * Removes only the first note whose page order matches. The break right after the removal
     * means the for-each loop never advances over the modified list.
     */
    public void removeNotesReportEntry(int absolutePage) {
        if (notesReport != null && notesReport.hasNotes()) {
            for (Note n : notesReport.getNotes()) {
                if (n.getPageOrder() == absolutePage) {
                    notesReport.getNotes().remove(n);
                    break;
                }
            }
        }
    }
    
    public Language.LanguageList getLanguages() {
        return languages;
    }
    
    public void setLanguages(Language.LanguageList languages) {
        if (this.languages == null)
            this.languages = new Language.LanguageList();
        
        this.languages = languages;
    }
    
    /**
     * Update the default language.
     */
    public void setActiveLanguage(String lang) {
        for(Language l : languages.getLanguages()) {
            l.setDefault(l.getLanguage().equalsIgnoreCase(lang));
        }
    }

    /**
     * Get the current default language.
     * 
     * @return language code
     */
    public String getActiveLanguage() {
        // Returns the first language flagged default, or null when none is.
        for(Language l : languages.getLanguages()) {
            if(l.isDefault()) {
                return l.getLanguage();
            }
        }
        return null;
    }
    
    public boolean isLaunchedOffline() {
        return launchedOffline;
    }
    
    public boolean isLaunchedOnline() {
        return launchedOnline;
    }
    
    /**
     * The online and offline flags are always set as a pair, so at most one of them is true;
     * before either call both are false.
     */
    public void setLaunchedOffline() {
        this.launchedOnline = false;
        this.launchedOffline = true;
    }
    
    public void setLaunchedOnline() {
        this.launchedOnline = true;
        this.launchedOffline = false;
    }
    
    public boolean hasGlossaryButton() {
        return hasGlossaryButton;
    }
    
    public void setHasGlossaryButton(boolean hasGlossaryButton) {
        this.hasGlossaryButton = hasGlossaryButton;
    }
    
    public Set<Integer> getPagesRequested() {
        return pagesRequested;
    }
    
    public void setPagesRequested(Set<Integer> pagesRequested) {
        this.pagesRequested = pagesRequested;
    }
    
}
