package net.zalvovan.customersupport.impl;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.Configuration;

/**
 * Stores a review status per pin id and a review count per key in one private SharedPreferences
 * file. Keys are built as "prefix.zone.id", so each Configuration zone keeps its own values. All
 * methods share one preferences instance that is created on first use.
 */
class CustomerSupportDataManager {
    public final static String SETTING_FILENAME = "customerSupport";

    public final static String REVIEW_STATUS = "reviewStatus";
    public final static String REVIEW_COUNT = "reviewCount";

    private static SharedPreferences preference;

    public static void createPreference(Context context) {
        // The preferences are cached from the first context given. Contexts passed in later are
        // not used to open them again.
        if (null == preference) {
            preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * A null context returns 0 without touching storage. A key that has never been written also
     * reads as 0.
     */
    public static int loadReviewStatus(final Context context, final String pinId) {
        int status = 0;
        if(context != null) {
            createPreference(context);
            status = preference.getInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, 0);
        }
        return status;
    }

    public static void saveReviewStatus(final Context context, final String pinId, final int status) {
        if(context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId, status);
            // commit writes synchronously, so a loadReviewStatus made right after sees the new
            // value.
            editor.commit();
        }
    }

    public static int loadReviewCount(final Context context, final String key) {
        int count = 0;
        if(context != null) {
            createPreference(context);
            count = preference.getInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + key, 0);
        }
        return count;
    }

    public static void saveReviewCount(final Context context, final String key, final int count) {
        if(context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(REVIEW_COUNT + "." + Configuration.getZone() + "." + key, count);
            editor.commit();
        }
    }
}
