package com.melvivik.android.etext.webservice.callbacks;

public abstract class LoginProcessCallback
{
    /**
     * Notifies user call was completed and returns whether the login process succeeded.
     */
    public abstract void loginProcessCompleted(boolean success);
}
