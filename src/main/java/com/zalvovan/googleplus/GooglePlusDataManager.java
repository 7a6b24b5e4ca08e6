/*
 * Stores one version string in a private SharedPreferences file whose handle is opened from the
 * first context given and then cached statically.
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GooglePlusDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Google";
    public static final String KEY_VERSION = "ZalvovanS.GoogleVersion";

    private static SharedPreferences preferences;

    public static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * A null or empty version removes the key, so getVersion falls back to "1.0.0" afterwards.
     */
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.apply();
    }

    /**
     * Returns null only for a null context; otherwise the stored version, or "1.0.0" when none is
     * stored.
     */
    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }

}
