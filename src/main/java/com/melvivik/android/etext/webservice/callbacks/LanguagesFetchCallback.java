package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Language;

import java.util.List;

public abstract class LanguagesFetchCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void glossaryLanguagesFetchCompleted(List<Language> languages);
}
