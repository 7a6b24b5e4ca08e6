/*
 * Adds a second SharedPreferences file named "PushNotification" alongside PushDataManager's store.
 * It holds a notification id counter and one "localNotification.<id>" entry per scheduled local
 * push, whose value is the alarm's request code. Every write uses commit, which writes
 * synchronously, so a read right after sees the new value. LocalPushNotification builds a fresh
 * instance for every call, and all of them read the same file.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context

import net.zalvovan.push.impl.PushDataManager

/**
 * The push store (registration id and allow flags: PushDataManager) with what the newer push adds:
 * the id of the last notification shown, and the local pushes scheduled by id.
 */
class PushNotificationDataManager(context: Context) : PushDataManager(context) {
    /**
     * Kept apart from the parent's store; nothing here reads or writes the parent's keys.
     */
    private val preferences = context.getSharedPreferences("PushNotification", Context.MODE_PRIVATE)

    /**
     * The id of the last notification shown; 0 before the first.
     */
    val notificationID: Int
        get() = preferences.getInt(KEY_NOTIFICATION_ID, 0)

    /**
     * The id a notification has just taken. It is the one counter notificationID reads.
     */
    var nextNotificationID: Int
        get() = notificationID
        set(value) {
            // Setting stores the value that notificationID reads next: set 5, and notificationID
            // returns 5.
            preferences.edit().putInt(KEY_NOTIFICATION_ID, value).commit()
        }

    /**
     * Each scheduled local push: the caller's id -> the request code of its alarm.
     */
    fun loadLocalNotificationRequestCodes(): Map<Int, Int> {
        val requestCodes = HashMap<Int, Int>()
        // Scans every entry and keeps those under the prefix. "localNotification.7" holding 1234
        // becomes 7 -> 1234, and "localNotification.-3" parses to -3; the counter key
        // "notificationID" lacks the prefix and is skipped.
        preferences.all.forEach {
            if (it.key.startsWith(KEY_LOCAL_NOTIFICATION)) {
                requestCodes[it.key.substring(KEY_LOCAL_NOTIFICATION.length).toInt()] = it.value as Int
            }
        }
        return requestCodes
    }

    /**
     * A null request code forgets the local push.
     */
    fun saveLocalNotificationRequestCode(id: Int, requestCode: Int?) {
        val editor = preferences.edit()
        if (requestCode == null) {
            // Removing an id that holds nothing changes nothing.
            editor.remove(KEY_LOCAL_NOTIFICATION + id)
        } else {
            editor.putInt(KEY_LOCAL_NOTIFICATION + id, requestCode)
        }
        editor.commit()
    }

    companion object {
        private const val KEY_NOTIFICATION_ID = "notificationID"
        private const val KEY_LOCAL_NOTIFICATION = "localNotification."
    }
}
