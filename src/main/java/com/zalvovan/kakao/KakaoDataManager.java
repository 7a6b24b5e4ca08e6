/*
 * Stores a version string for the Kakao integration in a private SharedPreferences file. The
 * preferences object is opened by whichever call first gets a non-null Context and then cached in
 * a static field; both accessors return early on a null context.
 */
package com.zalvovan.kakao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class KakaoDataManager {
    static final String TAG = KakaoDataManager.class.getSimpleName();
    private static SharedPreferences preferences;
    public static final String SETTING_FILENAME = "ZalvovanS.KakaoV2";
    public static final String KEY_VERSION = SETTING_FILENAME + "Version";

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Gives "1.0.0" when nothing is stored or the key was removed.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty version deletes the key, so a later getVersion reads the default again;
        // commit writes synchronously on the calling thread.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }
}
