package com.melvivik.android.etext.webservice.callbacks;

public abstract class ActiveCourseCallback
{
    /**
     * Notifies user call was completed and returns what the active course id was set to.
     */
    public abstract void activeCourseSet(int courseId);
}
