/*
 * Reads and updates the player's three push settings on the server through PushImpl, keyed by the
 * session's player id and, for updates, its game token. AllowType and Push.AllowPushNotification
 * are converted by constant name, so the two enums must keep the same names. It also handles the
 * notification permission. A permission request stores one pending listener and asks through
 * ActivityCompat; the session's later call to onRequestPermissionsResult hands the player's choice
 * to that listener and clears it.
 */
package com.zalvovan.pushnotification

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.plugin.IRequest

import net.zalvovan.Push
import net.zalvovan.impl.SessionImpl
import net.zalvovan.push.impl.PushImpl

/**
 * The player's push settings on the push server (notice, game and night notice; PushImpl keeps the
 * device's registration) and the app's notification permission. The session hands it the
 * activity's permission results as a plug-in (res/xml/nmplugin.xml).
 */
object PushNotification : IRequest {
    /**
     * Marks this object's permission request, so onRequestPermissionsResult can tell it apart from
     * the other requests the activity passes on.
     */
    private const val REQUEST_NOTIFICATION_PERMISSION = 920726

    /**
     * Only one request is pending at a time; a second request before the answer replaces the first
     * listener, which then hears nothing.
     */
    private var permissionResultListener: NotificationPermissionResultListener? = null

    /**
     * Conversions use valueOf(name) both ways, so a constant here without the same name in
     * Push.AllowPushNotification, or the other way round, throws IllegalArgumentException.
     */
    enum class AllowType {
        NONE, ON, OFF
    }

    /**
     * NONE leaves that setting as it is.
     */
    class AllowTypes(val notice: AllowType, val game: AllowType, val nightNotice: AllowType)

    interface NotificationPermissionResultListener {
        fun onRequestPermissionResult(permissionResultCode: Int)
    }

    @JvmStatic
    fun getInstance(): PushNotification = this

    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        // The server's answer arrives in this callback, which converts the result and each of the
        // three settings before calling the listener.
        PushImpl.getInstance().requestAllowPush(context, SessionImpl.getInstance().playerID) { result, notice, game, nightNotice ->
            listener(toResult(result), AllowTypes(toAllowType(notice), toAllowType(game), toAllowType(nightNotice)))
        }
    }

    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (Result) -> Unit) {
        val sessionImpl = SessionImpl.getInstance()
        // Each setting is sent as the Push constant of the same name, NONE included.
        PushImpl.getInstance().requestUpdateAllowPush(context, sessionImpl.playerID,
            Push.AllowPushNotification.valueOf(allowTypes.notice.name),
            Push.AllowPushNotification.valueOf(allowTypes.game.name),
            Push.AllowPushNotification.valueOf(allowTypes.nightNotice.name),
            sessionImpl.gameToken) { result ->
            listener(toResult(result))
        }
    }

    /**
     * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). Before Android 13 there is no
     * permission to ask for, and the code tells whether the app's notifications are on.
     */
    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int {
        // TIRAMISU is API level 33; below it the permission is not asked for, and notifications
        // switched off in the app's settings give -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (NotificationManagerCompat.from(context).areNotificationsEnabled())
                PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Asks the player through the game's activity; the listener gets the code the player chose.
     * When nothing can be asked (granted already, before Android 13, or no activity), it gets the
     * current code at once.
     */
    @JvmStatic
    fun requestNotificationPermission(context: Context, listener: NotificationPermissionResultListener) {
        val activity = ActivityManager.getInstance().activity
        // In these cases the listener is called synchronously, before this method returns; with no
        // activity and no grant yet, the player is not asked and the listener gets -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null
            || getCurrentNotificationPermissionCode(context) == PackageManager.PERMISSION_GRANTED) {
            listener.onRequestPermissionResult(getCurrentNotificationPermissionCode(context))
            return
        }
        // Stored before the request so the result, whenever the session delivers it, finds its
        // listener.
        permissionResultListener = listener
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATION_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val listener = permissionResultListener
        // Results of other request codes are ignored, and so are results with no request pending,
        // such as a request already answered.
        if (requestCode != REQUEST_NOTIFICATION_PERMISSION || listener == null) {
            return
        }
        // Cleared before the call, so a listener that asks again from inside its callback keeps
        // its new registration.
        permissionResultListener = null
        // An empty result is a request the player broke off.
        listener.onRequestPermissionResult(grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
    }

    /**
     * Copies domain, code and message into the app-facing Result.
     */
    private fun toResult(result: net.zalvovan.Result): Result {
        return Result(result.domain, result.code, result.message)
    }

    private fun toAllowType(allowPushNotification: Push.AllowPushNotification): AllowType {
        return AllowType.valueOf(allowPushNotification.name)
    }
}
