/*
 * Keeps the forum's values in one private SharedPreferences file: the version setVersion stores, a
 * common web view version that is only read here, and a date string stored under each page URL as
 * its own key. Every method checks its context first. When the context is null or the key is
 * absent, it falls back to a default: "1.0.0" for versions and "" for dates.
 */
package com.zalvovan.forum.view.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The forum's stored values: the plug-in version last run, the common web view version the user
 * agent names, and per page URL the date ("yyyyMMdd") it was set not to show again that day.
 */
public class ForumWebViewDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Forum";
    public static final String KEY_VERSION = "ZalvovanS.ForumVersion";
    public static final String KEY_COMMON_WEBVIEW_VERSION = "ZalvovanS.CommonWebViewVersion";
    private static final String DEFAULT_VERSION = "1.0.0";

    /**
     * Set from the first context passed in and reused on every later call, whichever context that
     * later call gives.
     */
    private static SharedPreferences preferences;

    private static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /** The stored date for the URL, or "" when there is none. */
    public static String loadTransactions(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return "";
        }
        return getPreferences(context).getString(url, "");
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }
        // apply() writes to disk in the background, but a getVersion right after it already sees
        // the new value, since the in-memory copy changes at once.
        getPreferences(context).edit().putString(KEY_VERSION, version).apply();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return DEFAULT_VERSION;
        }
        return getPreferences(context).getString(KEY_VERSION, DEFAULT_VERSION);
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return DEFAULT_VERSION;
        }
        return getPreferences(context).getString(KEY_COMMON_WEBVIEW_VERSION, DEFAULT_VERSION);
    }
}
