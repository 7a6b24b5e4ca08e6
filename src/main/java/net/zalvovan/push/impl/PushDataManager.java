/*
 * Persists push settings in one private SharedPreferences file whose name joins a fixed locale
 * string with the configured zone, so each zone keeps its own set of values. Getters and setters
 * read and write the registration ID, push info, the first-registration and migration flags, a
 * local notification counter and per-game or per-user allow flags, and every setter commits
 * synchronously. The list of local notification IDs is kept as JSON array text: saving loads that
 * text, parses it into an array, updates or appends the entry for one ID, and writes the whole
 * array back.
 */
package net.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataManager {
    private final String TAG = "PushDataManager";
    /**
     * Set once in the constructor; every accessor still checks it for null and then returns a
     * default or does nothing.
     */
    private SharedPreferences preference = null;

    /**
     * Updates the entry for notificationID inside the given array, or appends {isUse,
     * notificationID} when no entry matches, and returns that same array. For
     * [{"isUse":true,"notificationID":5}], a call with (false, 5) flips that entry's isUse, while
     * (true, 7) appends a second entry. A JSONException, for example from an entry missing either
     * key, is printed and the array is returned as it stood, without the append.
     */
    private JSONArray checkExistNotificationID(JSONArray jsonArray, boolean isUse, int notificationID) {
        try {
            boolean isFind = false;
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                int savedNotificationID = object.getInt("notificationID");
                if (savedNotificationID == notificationID) {
                    Log.v(TAG, "Already saved notifitionID : " + notificationID);

                    isFind = true;

                    boolean savedIsUse = object.getBoolean("isUse");
                    // Only the first matching entry is touched: an equal value is left alone, a
                    // different one is overwritten, and either way the scan stops.
                    if (savedIsUse == isUse) {
                        Log.v(TAG, "Same value : " + isUse);
                        break;
                    } else {
                        object.put("isUse", isUse);
                        break;
                    }
                }
            }

            // Reached when no entry carried this ID, which includes an empty array.
            if (!isFind) {
                JSONObject object = new JSONObject();
                object.put("isUse", isUse);
                object.put("notificationID", notificationID);
                jsonArray.put(object);
                Log.v(TAG, "New notificationID saved. notificationID : " + notificationID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * A null or empty string yields an empty array. Text that does not parse as a JSON array is
     * logged and replaced by an empty array, so the next save overwrites the stored value.
     */
    private JSONArray makeJSonArray(String localNotification) {
        JSONArray usedLocalNotifications = null;
        if (TextUtils.isEmpty(localNotification)) {
            usedLocalNotifications = new JSONArray();
        } else {
            try {
                usedLocalNotifications = new JSONArray(localNotification);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "wrong data format delete data");
                usedLocalNotifications = new JSONArray();
            }
        }
        return usedLocalNotifications;
    }

    public PushDataManager(Context context) {
        String locale = "ko_Kr";
        // The name has the form "marblePush.ko_Kr.<zone>", so a different zone reads and writes a
        // separate set of keys.
        String name = "marblePush." + locale + "." + Configuration.getZone();
        preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Tells whether a game-level flag was ever stored, since loadPushAllowFlag returns the same
     * fixed default for a missing key.
     */
    public boolean isContainPushAllowFlag(String gameCode) {
        return preference.contains("pushAllowFlag_" + gameCode);
    }

    public boolean isContainPushAllowFlag(String gameCode, String userKey) {
        return preference.contains("pushAllowFlag_" + gameCode + "_" + userKey);
    }

    public boolean isFirstPushRegistration() {
        if (preference == null) {
            return true;
        }

        // Reads true until saveIsFirstPushRegistration has stored false.
        return preference.getBoolean("isFirstPushRegistration", true);
    }

    public int loadCurrentLocalNotificationID() {
        int localNotificationID = 0;

        if (preference == null) {
            return localNotificationID;
        }

        // Gives the last value passed to saveCurrentLocalNotificationID, or 0 if none was saved.
        localNotificationID = preference.getInt("localNotificationID", localNotificationID);

        return localNotificationID;
    }

    public boolean loadMigrate() {
        if (preference != null) {
            return preference.getBoolean("migration", false);
        }

        return false;
    }

    public int loadPushAllowFlag(String gameCode) {
        // A missing key and a missing preference object both give the same fixed default, so only
        // isContainPushAllowFlag can tell a stored value from the default.
        return (preference != null) ? preference.getInt("pushAllowFlag_" + gameCode, 1000110)
                : 1000110;
    }

    public int loadPushAllowFlag(String gameCode, String userKey) {
        return (preference != null) ? preference.getInt("pushAllowFlag_" + gameCode + "_" + userKey,
                1000110) : 1000110;
    }

    public String loadPushInfo() {
        return (preference != null) ? preference.getString("pushInfo", null) : null;
    }

    public String loadRegistrationId() {
        return (preference != null) ? preference.getString("registrationId", null) : null;
    }

    /**
     * Returns the raw JSON array text written by saveUseLocalNotifications, or null if nothing was
     * saved.
     */
    public String loadUseLocalNotifications() {
        return (preference != null) ? preference.getString("useNotificationIDs", null) : null;
    }

    public void saveCurrentLocalNotificationID(int localNotificationID) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt("localNotificationID", localNotificationID);
            editor.commit();
        }
    }

    public void saveIsFirstPushRegistration(boolean isFirst) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("isFirstPushRegistration", isFirst);
            editor.commit();
        }
    }

    public void saveMigrate(boolean migrate) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("migration", migrate);
            editor.commit();
        }
    }

    public void savePushAllowFlag(String gameCode, int pushAllowFlag) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt("pushAllowFlag_" + gameCode, pushAllowFlag);
            editor.commit();
        }
    }

    public void savePushAllowFlag(String gameCode, String userKey, int pushAllowFlag) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            // A negative flag deletes the user-level key instead of storing it. Afterwards
            // isContainPushAllowFlag for that user returns false and loads fall back to the
            // default. The string "_" and the char '_' build the same key in both branches.
            if (pushAllowFlag < 0) {
                editor.remove("pushAllowFlag_" + gameCode + "_" + userKey);
            } else {
                editor.putInt("pushAllowFlag_" + gameCode + '_' + userKey, pushAllowFlag);
            }
            editor.commit();
        }
    }

    /**
     * Writes one user-level key per map entry and commits them together. Each value is cast to
     * Integer, so a non-Integer or null value throws before commit and none of this batch is
     * saved.
     */
    public void savePushAllowFlag(String gameCode, Map<String, Object> pushAllowMap) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            for (String key : pushAllowMap.keySet()) {
                editor.putInt("pushAllowFlag_" + gameCode + '_' + key, (Integer) pushAllowMap.get(key));
            }
            editor.commit();
        }
    }

    public void savePushInfo(String pushInfo) {
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("pushInfo", pushInfo);
            editor.commit();
        }
    }

    public void saveRegistrationId(String registrationId) {
        if (preference != null) {

            SharedPreferences.Editor editor = preference.edit();
            // Null removes the key, so loadRegistrationId returns null again.
            if (registrationId == null) {
                editor.remove("registrationId");
            } else {
                editor.putString("registrationId", registrationId);
            }
            editor.commit();
        }
    }

    /**
     * Performs a read-modify-write of the stored list: with nothing stored, a call with (true, 3)
     * leaves the stored text as [{"isUse":true,"notificationID":3}].
     */
    public void saveUseLocalNotifications(boolean isUse, int notificationID) {
        if (preference != null) {
            String locaNotification = loadUseLocalNotifications();
            JSONArray usedLocalNotifications = makeJSonArray(locaNotification);

            usedLocalNotifications = checkExistNotificationID(usedLocalNotifications, isUse, notificationID);

            SharedPreferences.Editor editor = preference.edit();
            editor.putString("useNotificationIDs", usedLocalNotifications.toString());
            editor.commit();
        }
    }
}
