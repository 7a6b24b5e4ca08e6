/*
 * Receives the broadcast sent by a notification's pending intent. It passes the intent unchanged
 * to NotificationExecuteService as queued background work, and drops the broadcast if either the
 * context or the intent is null.
 */
package com.zalvovan.pushnotification.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService

internal class NotificationExecuteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive")
        context ?: run {
            Log.w(TAG, "context is null")
            return
        }

        intent ?: run {
            Log.w(TAG, "intent is null")
            return
        }

        // The receiver only forwards the intent; reading the type and logging happen in
        // onHandleWork.
        JobIntentService.enqueueWork(
            context,
            NotificationExecuteService::class.java,
            NotificationExecuteService.JOB_ID,
            intent
        )
    }

    companion object {
        private const val TAG = "BroadcastReceiver"
    }
}
