// Stand-in for the Facebook SDK 4.x LoginManager (com.facebook.login). Reauthorizing data access logs
// the user in again through the shared login (the 3.x Session, which opens at once from its token
// cache or with a new token; see Session).
package com.facebook.login;

import android.app.Activity;

import com.facebook.Session;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void reauthorizeDataAccess(Activity activity) {
        // No login screen is shown and no callback is passed, so the outcome reaches no caller.
        Session.openActiveSession(activity, true, null, null);
    }
}
