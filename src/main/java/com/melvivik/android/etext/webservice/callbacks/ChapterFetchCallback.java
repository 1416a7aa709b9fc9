package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Chapter;

public abstract class ChapterFetchCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void chaptersFetched(Chapter.ChapterList chapterCollection);
}
