package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Note;

public abstract class DeleteNoteCallback
{
    /**
     * Notifies user call was completed and returns the note that was deleted.
     */
    public abstract void noteDeleted(Note deletedNote);
}
