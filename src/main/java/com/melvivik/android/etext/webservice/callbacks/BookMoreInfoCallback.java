package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.UserBook;

public abstract class BookMoreInfoCallback
{
    /**
     * Notifies user call was completed and returns the fetched book info.
     */
    public abstract void bookInfoFetchCompleted(UserBook book);
}
