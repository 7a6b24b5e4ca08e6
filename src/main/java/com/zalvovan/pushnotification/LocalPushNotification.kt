/*
 * Schedules and cancels local pushes under an id the caller picks. Each set first cancels whatever
 * the id held, then asks PushImpl to schedule the push. It records the id with the request code
 * PushImpl returned in PushNotificationDataManager. Cancelling looks that code up again, so a push
 * that was never recorded cannot be cancelled here; the stored map is the only link between ids
 * and alarms.
 */
package com.zalvovan.pushnotification

import android.content.Context

import com.zalvovan.pushnotification.impl.PushNotificationDataManager

import net.zalvovan.push.impl.PushImpl

/**
 * Local pushes by the caller's id: PushImpl schedules each (LocalPushService shows it and opens the
 * app with the payload's extras); the id keeps the alarm's request code so it can be cancelled.
 */
object LocalPushNotification {

    /**
     * Returns the id, or -1 when it was not scheduled. A push already set under the id is replaced.
     */
    fun setLocalNotification(context: Context, id: Int, delaySec: Int, payload: PushNotificationPayload): Int {
        // Clears any earlier push under the same id first, so its alarm does not outlive the new
        // record that replaces its request code.
        cancelLocalNotification(context, id)
        val requestCode = PushImpl.getInstance().setLocalNotification(context, delaySec, payload.message, id,
            null, payload.extras)
        if (requestCode == -1) {
            return -1
        }
        // Recorded only after PushImpl succeeds; after a -1 the id holds nothing, since the old
        // push was already cancelled above.
        PushNotificationDataManager(context).saveLocalNotificationRequestCode(id, requestCode)
        return id
    }

    /**
     * false when no local push is set under the id.
     */
    fun cancelLocalNotification(context: Context, id: Int): Boolean {
        val dataManager = PushNotificationDataManager(context)
        val requestCode = dataManager.loadLocalNotificationRequestCodes()[id] ?: return false
        // The record is removed before PushImpl is asked, so the id is forgotten even when
        // PushImpl returns false.
        dataManager.saveLocalNotificationRequestCode(id, null)
        return PushImpl.getInstance().cancelLocalNotification(context, requestCode)
    }

    fun cancelAllLocalNotifications(context: Context) {
        // Iterates a map loaded once, while each cancel removes its own key from the store.
        PushNotificationDataManager(context).loadLocalNotificationRequestCodes().keys.forEach {
            cancelLocalNotification(context, it)
        }
    }
}
