/*
 * Stores and reads a profile version string in one private SharedPreferences file. Both public
 * methods open that file lazily through a shared static handle before use, and a null context
 * makes either method do nothing.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ProfileDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Profile";
    public static final String KEY_VERSION      = "ZalvovanS.ProfileVersion";

    /**
     * Cached from the first non-null context and reused by every later call, whatever context
     * those later calls pass.
     */
    private static SharedPreferences preferences = null;
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Null or empty clears the key, so getVersion falls back to its default: setVersion(ctx,
        // "") followed by getVersion(ctx) returns "1.0.0".
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getVersion straight after already sees the new value.
        editor.apply();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0");
    }
}
