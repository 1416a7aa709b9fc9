/*
 * Declares a contract that supplies the user session info and the application configuration model
 * objects.
 */
package com.melvivik.android.etext.datastore;

import com.melvivik.android.etext.model.ApplicationConfiguration;
import com.melvivik.android.etext.model.UserSessionInfo;

public interface ModelObjectProvider {
    UserSessionInfo fetchUserSessionInfo();

    ApplicationConfiguration fetchApplicationConfig();
}
