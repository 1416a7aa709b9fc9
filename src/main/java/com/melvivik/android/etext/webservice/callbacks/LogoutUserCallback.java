package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.webservice.PearsonWebService;

public abstract class LogoutUserCallback
{
    /**
     * Notifies user call was completed and returns what the result of the logout call was.
     */
    public abstract void logoutCompleted(PearsonWebService.LogoutResult logoutResult);
}
