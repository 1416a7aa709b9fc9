package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Course;

public abstract class CourseListCallback
{
    /**
     * Notifies user call was completed. Collection may be empty.
     */
    public abstract void courseListRetrieved(Course.CourseList courseCollection);
}
