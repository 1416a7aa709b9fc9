package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Note;

public abstract class NotesReportCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void notesReportFetchCompleted(Note.NoteList notes);
}
