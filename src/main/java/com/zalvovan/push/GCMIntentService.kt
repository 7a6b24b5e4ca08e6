/*
 * Sits between Firebase and the SDK's push handling. Each message is first offered to subclasses
 * as its alert plus a Bundle of all its data entries, then handed to AbstractFcmListenerService. A
 * tapped push opens the app's launch activity carrying the same data, and in-game pushes are shown
 * the way notices are.
 */
package com.zalvovan.push

import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.pushnotification.AbstractFcmListenerService

/**
 * The app's push service: AbstractFcmListenerService shows notices and in-game pushes. A subclass
 * gets every message as its alert and data through onMessageReceived(String, Bundle).
 */
open class GCMIntentService : AbstractFcmListenerService() {

    override fun onMessageReceived(message: RemoteMessage?) {
        if (message != null) {
            val extras = Bundle()
            // Every data value is a string, so each goes into the Bundle as a string under its own
            // key.
            message.data.forEach {
                extras.putString(it.key, it.value)
            }
            // alert is null when the data has no "alert" entry; the subclass hook still runs, with
            // the full Bundle.
            onMessageReceived(message.data["alert"], extras)
        }
        super.onMessageReceived(message)
    }

    open fun onMessageReceived(alert: String?, extras: Bundle?) {
    }

    open fun onMessageSent(message: String?) {
    }

    /**
     * A tap on an in-game push opens the game with the push's data as extras (a deeplink among them).
     */
    override fun getIntent(message: RemoteMessage): Intent? {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        message.data.forEach {
            intent.putExtra(it.key, it.value)
        }
        // setFlags replaces any flags the launch intent already had; SINGLE_TOP reuses the running
        // activity when it is on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    override fun inGameNotification(message: RemoteMessage) {
        noticeNotification(message)
    }
}
