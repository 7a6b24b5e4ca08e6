/*
 * Gathers stateless helpers that the push code calls when deciding whether and how to post a
 * notification. They read process importance and notification settings from system services, hand
 * out rolling ids stored through PushNotificationDataManager, and build gateway URLs and
 * PendingIntent flags. Nothing is cached between calls, so each result reflects the system and
 * stored state at that moment.
 */
package com.zalvovan.pushnotification.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.base.PlatformDetails
import net.zalvovan.impl.SessionImpl
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal object NotificationUtils {

    private const val CHANNEL_ID_LIMIT = 200000000

    fun isAppForeground(context: Context): Boolean {
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the entry whose pid matches this process decides the result; a null list or no
        // matching entry counts as not in the foreground.
        val appProcessList = activityManager.runningAppProcesses ?: return false

        for (appProcess in appProcessList) {
            if (appProcess.pid == pid) {
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
        return false
    }

    /**
     * Returns the next notification id and stores it; ids run from 1 up to one below the limit
     * (the limit is the group summary's id), then restart at 1.
     */
    fun getNotificationId(context: Context): Int {
        val pushNotificationDataManager = PushNotificationDataManager(context)
        var id = pushNotificationDataManager.notificationID
        // Example: a stored 199999999 resets to 0, so the returned id is 1.
        if (id >= CHANNEL_ID_LIMIT - 1) {
            id = 0
        }

        pushNotificationDataManager.nextNotificationID = ++id

        return id
    }

    fun isNotificationEnabled(context: Context, receivedChannelId: String = ""): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builtInNotificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Defaults to enabled. Any failure in the lookup leaves it enabled, including a channel
        // that does not exist and so fails the non-null assertion, which means only the app-level
        // switch can block in that case.
        var builtInNotificationChannelEnabled = true
        try {
            val channelId = if (receivedChannelId.isNotEmpty())
                receivedChannelId else "default"
            val channel = notificationManager.getNotificationChannel(channelId)
            builtInNotificationChannelEnabled = channel!!.importance != NotificationManager.IMPORTANCE_NONE
        } catch (e: Exception) {
            builtInNotificationChannelEnabled = true
        }
        return builtInNotificationEnabled && builtInNotificationChannelEnabled
    }

    fun getApplicationName(context: Context): String {
        var applicationName = ""
        val packageManager = context.packageManager
        if (packageManager != null) {
            val applicationInfo = context.applicationInfo
            applicationName = applicationInfo.loadLabel(packageManager).toString()
        }
        return applicationName
    }

    fun getGatewayUrlWithPath(path: String): String {
        var url = SessionImpl.getInstance().getUrl("gatewayUrl_push")
        if (url.isNullOrEmpty()) {
            url = PlatformDetails.gatewayUrl
        }
        val builder = Uri.parse(url).buildUpon()
        path.split("/").forEach {
            builder.appendPath(it)
        }

        return builder.build().toString()
    }

    fun getUpdateCurrentFlag(): Int {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from altering it, meeting the explicit mutability flag
        // that newer Android versions require.
        return PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
    }
}
