/*
 * Gives the newer code its activity and context by delegating every call to the session and to
 * Configuration, and holds no state of its own. Each getter asks the session again, so it reflects
 * the session's current activity and context.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

import net.zalvovan.Configuration;
import net.zalvovan.impl.SessionImpl;

/**
 * The current Activity and the application Context of the newer generation. The session already
 * holds both (the activity given to createSession, else the context given to Configuration), so
 * they are read and set there.
 */
public class ActivityManager {

    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }

    private ActivityManager() {
    }

    public Activity getActivity() {
        return SessionImpl.getInstance().getActivity();
    }

    public Context getApplicationContext() {
        return SessionImpl.getInstance().getApplicationContext();
    }

    /**
     * For components that run without the game's activity (services, receivers): the SDK then
     * works with this context.
     */
    public void setApplicationContext(Context context) {
        // Written into Configuration rather than the session; getApplicationContext then sees it
        // through the session, which holds the context given to Configuration.
        Configuration.setContext(context);
    }
}
