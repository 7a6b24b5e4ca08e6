/*
 * Handles the open and dismiss actions of notifications. getPendingIntent packs a type, push id,
 * optional game code, optional A/B test id and optional target intent into a broadcast to
 * NotificationExecuteReceiver. onHandleWork later reads the type back, logs a click or a dismissal
 * from the same extras, and for opens starts the target intent or the app's launch intent. Extra
 * keys must match on both sides.
 */
package com.zalvovan.pushnotification.impl

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.JobIntentService
import com.zalvovan.core.ActivityManager
import com.zalvovan.pushnotification.notification.NotificationUtils

internal class NotificationExecuteService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        Log.d(TAG, "onHandleWork $intent")

        ActivityManager.getInstance().setApplicationContext(applicationContext)

        // A missing type extra reads as -1 and falls to the unknown branch, which does nothing
        // more.
        when (intent.getIntExtra("type", -1)) {
            TYPE_OPEN -> {
                Log.d(TAG, "INTENT_TYPE_OPEN")
                val extras = intent.extras ?: return
                sendClickLog(extras)
                val executeIntent = intent.getParcelableExtra<Intent>("executeIntent")
                if (executeIntent != null) {
                    startActivity(executeIntent)
                } else {
                    // With no executeIntent, the app's launcher activity opens; if the package has
                    // none, nothing starts, though the click is already logged.
                    packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
                        startActivity(launchIntent)
                    }
                }
            }
            TYPE_DISMISS -> {
                Log.d(TAG, "INTENT_TYPE_DISMISS")
                val extras = intent.extras ?: return
                sendDismissLog(extras)
            }
            else -> {
                Log.d(TAG, "INTENT_TYPE_UNKNOWN")
            }
        }
    }

    private fun sendClickLog(bundle: Bundle) {
        // No log is sent without a game code; a missing pushId becomes "0".
        bundle.getString("gameCode", null)?.let { gameCode ->
            val pushId = bundle.getString("pushId", "0")
            // getInt returns 0 for a missing key, so containsKey keeps "no A/B test" (null) apart
            // from a test id of 0.
            val abTestId = if (bundle.containsKey("abTest")) {
                bundle.getInt("abTest")
            } else {
                null
            }
            PushNotificationLog.clickNotification(gameCode, pushId, abTestId)
        }
    }

    private fun sendDismissLog(bundle: Bundle) {
        // Same extraction as sendClickLog, reported as a dismissal instead.
        bundle.getString("gameCode", null)?.let { gameCode ->
            val pushId = bundle.getString("pushId", "0")
            val abTestId = if (bundle.containsKey("abTest")) {
                bundle.getInt("abTest")
            } else {
                null
            }
            PushNotificationLog.dismissNotification(gameCode, pushId, abTestId)
        }
    }

    companion object {
        private const val TAG = "JobIntentService"
        /**
         * Every enqueueWork call from NotificationExecuteReceiver uses this id.
         */
        const val JOB_ID = 920725

        const val TYPE_OPEN = 1
        const val TYPE_DISMISS = 2

        fun getPendingIntent(
            context: Context,
            type: Int,
            requestCode: Int,
            gameCode: String?,
            pushId: String,
            abTest: Int?,
            executeIntent: Intent? = null
        ): PendingIntent {
            val intent = Intent(context, NotificationExecuteReceiver::class.java)

            // create intent data
            intent.putExtra("type", type)
            intent.putExtra("pushId", pushId)
            // Null values are left out rather than stored, which the readers' null defaults and
            // containsKey check rely on.
            gameCode?.let { intent.putExtra("gameCode", it) }
            abTest?.let { intent.putExtra("abTest", it) }
            executeIntent?.let { intent.putExtra("executeIntent", executeIntent) }

            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                when (type) {
                    // Open uses NotificationUtils' flag; other types cancel a matching existing
                    // PendingIntent and build a new immutable one, so stale extras are not reused.
                    TYPE_OPEN -> NotificationUtils.getUpdateCurrentFlag()
                    else -> PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                }
            )
        }
    }
}
