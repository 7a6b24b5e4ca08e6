/*
 * Persists the exit plug-in's last reported version in a private SharedPreferences file named
 * "Exit", cached in a static field opened from the first context supplied; both accessors do
 * nothing when the context is null, and getVersion then returns null.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ExitDataManager {
	public static final String SETTING_FILENAME = "Exit";
	public static final String KEY_VERSION = "ZalvovanS.ExitVersion";
	private static SharedPreferences preferences;

	private static void createPreference(Context context) {
		if (preferences == null)
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
	}

	public static String getVersion(Context context) {
		if (context == null) {
			return null;
		}

		createPreference(context);
		// Returns "1.0.0" when no version has been stored.
		String version = preferences.getString(KEY_VERSION, "1.0.0");

		return version;
	}

	public static void setVersion(Context context, String version) {
		if (context == null) {
			return;
		}

		createPreference(context);
		SharedPreferences.Editor editor = preferences.edit();

		// An empty or null version removes the key; commit writes synchronously.
		if (TextUtils.isEmpty(version))
			editor.remove(KEY_VERSION);
		else
			editor.putString(KEY_VERSION, version);

		editor.commit();
	}
}
