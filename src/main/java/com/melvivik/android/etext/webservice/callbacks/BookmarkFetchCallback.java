package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Bookmark;

import java.util.HashMap;

public abstract class BookmarkFetchCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks);
}
