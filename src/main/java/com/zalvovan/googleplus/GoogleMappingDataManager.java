/*
 * Keeps two kinds of boolean flags in one private SharedPreferences file: whether a games id has
 * been mapped, and whether the auto sign-in check was done for the session's current player. The
 * file handle is opened from the first non-null context and cached statically for every later
 * call. Writes use apply, so the new value is visible to reads at once while the disk write
 * finishes asynchronously.
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.Session;

public class GoogleMappingDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";

    private static SharedPreferences preference;

    private static void createPreference(Context context) {
        if (preference == null) {
            preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * A null context makes saves do nothing and loads return false, the same answer as for a flag
     * never saved.
     */
    public static void saveMapping(Context context, String gamesID) {
        if (context == null) {
            return;
        }

        createPreference(context);

        String key = getMappingKey(gamesID);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public static boolean loadMapping(Context context, String gamesID) {
        if (context == null) {
            return false;
        }

        createPreference(context);

        String key = getMappingKey(gamesID);
        return preference.getBoolean(key, false);
    }

    public static void saveAutoSignCheck(Context context) {
        if (context == null) {
            return;
        }

        createPreference(context);

        // The key carries the session player id, so another player reads false until its own check
        // is saved.
        String key = "checkAutoSignIn_" + Session.getInstance().getPlayerID();
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public static boolean loadAutoSignCheck(Context context) {
        if (context == null) {
            return false;
        }

        createPreference(context);

        String key = "checkAutoSignIn_" + Session.getInstance().getPlayerID();
        return preference.getBoolean(key, false);
    }

    /**
     * The id is concatenated as is, so a null id gives the key "null_mapped".
     */
    private static String getMappingKey(String gamesID) {
        return gamesID + "_mapped";
    }
}
