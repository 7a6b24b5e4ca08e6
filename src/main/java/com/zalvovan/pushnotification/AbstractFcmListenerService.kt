/*
 * Turns incoming FCM data messages into system notifications. onMessageReceived logs receipt and
 * makes sure the notification channel exists. It then sends pushes with no pushId to the
 * subclass's inGameNotification and all others to noticeNotification. Notice handling parses the
 * data map into a NotificationPayload and downloads its picture and large icon one after the other
 * on AsyncTasks. Only after that does it pick an id, build a style and post the notice, plus a
 * group summary on Android N and later. Subclasses supply getIntent and inGameNotification and can
 * reuse getPendingIntent, which passes the game code from res/xml/nmconfiguration with each tap
 * and dismiss intent.
 */
package com.zalvovan.pushnotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Log

import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.core.ActivityManager
import com.zalvovan.push.FcmListenerService
import com.zalvovan.pushnotification.impl.NotificationExecuteService
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.notification.NotificationUtils
import net.zalvovan.util.Utils

import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
// NotificationCompat.Style has a member apply(builder), which a style's .apply { } would call.
import kotlin.apply
import kotlin.apply as applyStyle

import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Fcm 메시지 처리하는 추상 클래스
 *
 */
abstract class AbstractFcmListenerService : FcmListenerService() {

    /**
     * Id of the next notice. Only noticeNotification reassigns it, and only on Android N and
     * later. Below N it stays 0, so each new notice replaces the previous one. showNotification
     * reads it after the downloads finish.
     */
    var notificationId = 0

    /**
     * The receive log and channel creation run for every non-null message, in-game or not, before
     * either branch. On Android O and later the channel must exist before anything is posted. A
     * null message is ignored.
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        if (message != null) {
            Log.d(TAG, "From: ${message.from}")
            Log.d(TAG, "Data: ${message.data}")

            sendReceiveLog(message.data)
            createNotificationChannel()

            if (isInGamePush(message.data)) {
                inGameNotification(message)
            } else {
                noticeNotification(message)
            }
        }
    }

    /**
     * Gives the activity intent for a tapped in-game push. Returning null makes getExecuteIntent
     * fall back to the URL or launcher intent used for notices.
     */
    abstract fun getIntent(message: RemoteMessage): Intent?
    abstract fun inGameNotification(message: RemoteMessage)

    /**
     * Posts nothing when alert is missing or empty. title and alert are URL-decoded, while
     * big-title, big-alert and the image URLs are used as they come.
     */
    protected fun noticeNotification(message: RemoteMessage) {
        val alert = message.data["alert"]
        if (alert != null && !alert.isEmpty()) {
            val payload = NotificationPayload()
            // title 이 null이 아닐때는 그대로 사용, null 일때는 application label 사용
            message.data["title"]?.let { payload.title = decodeString(it)
            } ?: run {
                payload.title = Utils.getApplicationName(this)
            }

            payload.alert = decodeString(alert)

            message.data["large-icon"]?.let { payload.largeIconUrl = it }

            // content-data is a JSON string whose type picks the layout. A type with no branch
            // here, such as MOVIE(3), leaves payload.type at DEFAULT(0), so the notice shows as
            // plain big text. A JSON error keeps any fields already set, and the notice is still
            // shown.
            message.data["content-data"]?.let {
                try {
                    val contentData = JSONObject(it)
                    when (contentData.optInt("type", NotificationPayload.DEFAULT)) {
                        NotificationPayload.IMAGE -> {
                            payload.type = NotificationPayload.IMAGE
                            payload.imageUrl = contentData.optString("url", "")
                        }
                        NotificationPayload.ANIMATION -> {
                            payload.type = NotificationPayload.ANIMATION
                            payload.imageUrl = contentData.optString("url", "")
                        }
                        // Example: {"type":10} with no big fields gives type EXPANDED, with
                        // bigTitle set to the decoded title and bigAlert to the decoded alert, so
                        // the expanded view never falls back to blank text.
                        NotificationPayload.EXPANDED -> {
                            payload.type = NotificationPayload.EXPANDED
                            val bigTitle = contentData.optString("big-title", "")
                            if (!TextUtils.isEmpty(bigTitle)) {
                                payload.bigTitle = bigTitle
                            } else {
                                payload.bigTitle = payload.title
                            }

                            val bigAlert = contentData.optString("big-alert", "")
                            if (!TextUtils.isEmpty(bigAlert)) {
                                payload.bigAlert = bigAlert
                            } else {
                                payload.bigAlert = payload.alert
                            }

                        }
                    }

                    contentData.optJSONObject("execute-data")?.let {
                        payload.url = it.optString("url", "")
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // The notice is posted only after both downloads finish, whether they succeed or fail.
            // onCompleted runs on the main thread from onPostExecute, and the id is fetched there
            // just before showing.
            downloadImages(payload, object : DownloadImageListener {
                override fun onCompleted() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                        notificationId = NotificationUtils.getNotificationId(this@AbstractFcmListenerService)
                    }
                    showNotification(payload, message)
                }
            })
        }
    }

    protected fun getPendingIntent(message: RemoteMessage, type: Int = NotificationExecuteService.TYPE_OPEN): PendingIntent {
        // Request code is the current time in milliseconds modulo 100,000,000, so it always fits
        // in an Int. For example, 1,700,000,123,456 ms gives 123,456. So each notification gets
        // its own PendingIntent, and earlier notifications keep their own extras. A dismiss takes
        // the codes above 100,000,000.
        val requestCode = (Utils.getCurrentTimeMillis() % 100000000L).toInt() +
                (type - NotificationExecuteService.TYPE_OPEN) * 100000000
        // For an in-game push this is the subclass's intent, otherwise the URL or launcher intent.
        // It may be null when the app has no launcher activity.
        val intent = getExecuteIntent(message)
        // The tap or dismiss goes to NotificationExecuteReceiver, which hands it to
        // NotificationExecuteService: the click or dismiss log, then the tap's intent.
        return NotificationExecuteService.getPendingIntent(
            this,
            type,
            requestCode,
            getGameCode(),
            message.data["pushId"] ?: "0",
            message.data["abTest"]?.toIntOrNull(),
            intent)
    }

    private fun showNotification(payload: NotificationPayload, message: RemoteMessage) {
        // The style reads the downloaded bitmaps from the payload, so this must run after
        // downloadImages has completed.
        val style = getNotificationStyle(payload)
        val notification = getNotification(style, payload, message)
        NotificationManagerCompat.from(this).notify(notificationId, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            // 그루핑 처리를 위한 summary notification
            val groupNotification = getGroupNotification(NotificationPayload.DEFAULT_GROUP)
            // The summary uses the fixed DEFAULT_GROUP_ID, so each new notice replaces the one
            // summary rather than adding another. Ids from NotificationUtils.getNotificationId
            // stay below 200,000,000, so no notice shares the summary's id.
            NotificationManagerCompat.from(this).notify(NotificationPayload.DEFAULT_GROUP_ID, groupNotification)
        }
    }

    /**
     * Maps payload.type to an expanded layout. IMAGE and ANIMATION both give a big picture with
     * the alert as summary text. EXPANDED gives big text from bigTitle and bigAlert, and any other
     * type gives big text from title and alert.
     */
    private fun getNotificationStyle(payload: NotificationPayload): NotificationCompat.Style {
        var style: NotificationCompat.Style

        when (payload.type) {
            NotificationPayload.IMAGE -> {
                style = NotificationCompat.BigPictureStyle().applyStyle {
                    // If the picture download failed, no picture is set and the expanded view
                    // shows only the texts.
                    payload.imageBitmap?.let { bigPicture(it) }
                    // A null large icon hides the icon while the picture is expanded.
                    bigLargeIcon(null as Bitmap?)
                    setBigContentTitle(fromHtml(payload.title))
                    setSummaryText(fromHtml(payload.alert))
                }
            }
            NotificationPayload.ANIMATION -> {
                // type IMAGE(1)로 처리
                style = NotificationCompat.BigPictureStyle().applyStyle {
                    payload.imageBitmap?.let { bigPicture(it) }
                    bigLargeIcon(null as Bitmap?)
                    setBigContentTitle(fromHtml(payload.title))
                    setSummaryText(fromHtml(payload.alert))
                }
            }
            NotificationPayload.EXPANDED -> {
                style = NotificationCompat.BigTextStyle().applyStyle {
                    bigText(fromHtml(payload.bigAlert))
                    setBigContentTitle(fromHtml(payload.bigTitle))
                }
            } else -> {
                style = NotificationCompat.BigTextStyle().applyStyle {
                    bigText(fromHtml(payload.alert))
                    setBigContentTitle(fromHtml(payload.title))
                }
            }
        }

        return style
    }

    /**
     * The content and delete PendingIntents come from getPendingIntent with different types, so
     * they get different request codes and do not share extras. PRIORITY_MAX and the vibrate and
     * light defaults take effect only below Android O. From O on, the channel's HIGH importance
     * and settings apply.
     */
    private fun getNotification(style: NotificationCompat.Style, payload: NotificationPayload, message:RemoteMessage): Notification {
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_DEFAULT_CHANNEL_ID)
            .setStyle(style)
            .setContentTitle(fromHtml(payload.title))
            .setContentText(fromHtml(payload.alert))
            .setSmallIcon(getSmallIconResourceId())
            .setPriority(Notification.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setContentIntent(getPendingIntent(message))
            .setDeleteIntent(getPendingIntent(message, NotificationExecuteService.TYPE_DISMISS))
            .setAutoCancel(true)

        // With GROUP_ALERT_CHILDREN the child notice makes the sound and vibration, while the
        // summary in the same group stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            // 그루핑 기능을 위해 그루핑 속성 추가
            notificationBuilder
                .setGroup(NotificationPayload.DEFAULT_GROUP)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        }

        // The large icon is set only when its download succeeded. Otherwise none is shown.
        payload.largeIconBitmap?.let { notificationBuilder.setLargeIcon(it) }
        return notificationBuilder.build()
    }

    /**
     * Builds the group summary, with empty texts, the same small icon and channel, and autoCancel.
     * On N and later the system lists the group's notices under it.
     */
    private fun getGroupNotification(group: String): Notification {
        val builder = NotificationCompat.Builder(this, NOTIFICATION_DEFAULT_CHANNEL_ID)
            .setContentTitle("")
            .setContentText("")
            .setSmallIcon(getSmallIconResourceId())
            .setPriority(Notification.PRIORITY_MAX)
            .setGroup(group)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)

        return builder.build()
    }

    private fun nextNotificationId(): Int {
        val prefs = getSharedPreferences("NotificationID", Context.MODE_PRIVATE)
        var id = prefs.getInt("notificationId", 0)
        if (id >= Int.MAX_VALUE) {
            id = 0
            prefs.edit().putInt("notificationId", 0).apply()
        } else {
            prefs.edit().putInt("notificationId", id + 1).apply()
        }
        return id
    }

    /**
     * In-game pushes try the subclass's getIntent first. Notice pushes go straight to
     * getNoticeNotificationIntent.
     */
    private fun getExecuteIntent(message: RemoteMessage): Intent? {
        var intent: Intent? = null
        if (isInGamePush(message.data)) {
            intent = getIntent(message)
            if (intent == null) {
                intent = getNoticeNotificationIntent(message)
            }
        } else {
            intent = getNoticeNotificationIntent(message)
        }

        return intent
    }

    /**
     * With a url in content-data's execute-data, the tap opens that URI with ACTION_VIEW in a new
     * task. Without one, it uses the app's launcher intent with SINGLE_TOP, so a launcher activity
     * already on top is reused. This yields null if there is no launcher activity.
     */
    private fun getNoticeNotificationIntent(message: RemoteMessage): Intent? {
        var intent: Intent? = null
        var url = getUrl(message)

        if (TextUtils.isEmpty(url)) {
            intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.let { it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK) }
        } else {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return intent
    }

    /**
     * getJSONObject throws when execute-data is missing, so content-data without it, unparseable
     * content-data, or no content-data at all all give "". The url is read straight from the
     * message, not from the payload.
     */
    private fun getUrl(message: RemoteMessage): String {
        var url = ""
        message.data["content-data"]?.let {
            try {
                val contentData = JSONObject(it)
                val executeData = contentData.getJSONObject("execute-data")
                url = executeData.optString("url", "")
            } catch (e: JSONException) {
                // execute-data 가 없거나 잘못된 경우 빈 url 사용
            }
        }

        return url
    }

    /**
     * Reports receipt of every message, in-game pushes included, which send pushId "0". The
     * ActivityManager singleton gets the application context before logging. segmentInfo is
     * optional JSON, and each of csId, hId and sId stays -1 when absent or on a parse error. The
     * receive type is 3 when pushImageFilePath is missing or empty, and 4 otherwise.
     */
    private fun sendReceiveLog(data: Map<String, String>) {
        val activityManager = ActivityManager.getInstance()
        activityManager.setApplicationContext(applicationContext)
        val pushId = data["pushId"] ?: "0"
        var csId = -1L
        var hId = -1L
        var sId = -1L
        val segmentInfo = data["segmentInfo"]
        if (!TextUtils.isEmpty(segmentInfo)) {
            try {
                val jsonObject = JSONObject(segmentInfo)
                csId = jsonObject.optLong("csId", -1)
                hId = jsonObject.optLong("hId", -1)
                sId = jsonObject.optLong("sId", -1)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val pushImageFilePath = data["pushImageFilePath"]
        var receiveStype = if (TextUtils.isEmpty(pushImageFilePath)) 3 else 4

        Log.d(TAG, "receivePush: $pushId")

        // Nothing is sent when no game code can be read.
        getGameCode()?.let { PushNotificationLog.receivePush(it, pushId, receiveStype, csId, hId, sId) }
    }

    /**
     * Prefers the drawable named push_icon. A 0 id is treated as not found, and the code then
     * falls back to Utils.getIconResourceID.
     */
    private fun getSmallIconResourceId(): Int {
        var resourceId = Utils.getDrawableId(this, "push_icon")
        if (resourceId == 0) {
            resourceId = Utils.getIconResourceID(this)
        }
        return resourceId
    }

    /**
     * Example: "Hello%20World+2" becomes "Hello World 2". A malformed escape such as "100%"
     * throws, and the raw text is returned unchanged.
     */
    private fun decodeString(message: String): String {
        return try {
            URLDecoder.decode(message, "UTF-8")
        } catch (ex: Exception) {
            message
        }
    }

    /**
     * Only a null or empty pushId counts as in-game, so a pushId of "0" is handled as a notice.
     */
    private fun isInGamePush(data: Map<String, String>): Boolean {
        return TextUtils.isEmpty(data["pushId"])
    }

    private fun createNotificationChannel() {
        // createNotificationChannel() 을 호출하면, 채널이 이미 존재하는지 파악 후 존재하게 되면 호출하지 않음
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = NOTIFICATION_DEFAULT_CHANNEL_NAME
            val channelDescription = NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION
            // Importance and the light and vibration settings apply only when the channel is first
            // created. Android keeps an existing channel's importance.
            val importance = NotificationManager.IMPORTANCE_HIGH

            val channel = NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, channelName, importance).apply {
                description = channelDescription
                // VISIBILITY_PRIVATE makes the lock screen show a redacted form of each notice.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setLightColor(Color.GREEN)
                enableLights(true)
                enableVibration(true)
            }

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Title and alert may carry HTML markup. For example, "<b>Sale</b> now" shows "Sale" in bold.
     * On N and later, FROM_HTML_MODE_LEGACY gives the same rendering as the single-argument call
     * below N.
     */
    private fun fromHtml(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }

    /**
     * Parses res/xml/nmconfiguration again on every call. It remembers the last start-tag name and
     * returns the first TEXT event seen while that name is gameCode, compared case-insensitively,
     * so <gameCode>abc</gameCode> gives "abc". A missing resource, a missing tag or a parse error
     * gives null.
     */
    private fun getGameCode(): String? {
        val configurationID =
            resources.getIdentifier("nmconfiguration", "xml", packageName)
        if (configurationID == 0) {
            Log.w(TAG, "nmconfiguration.xml file is not found.")
            return null
        } else {
            try {
                val xmlParser = resources.getXml(configurationID)
                var tag = ""
                var eventType = xmlParser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag = xmlParser.name
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag.equals("gameCode", ignoreCase = true)) {
                            return xmlParser.text
                        }
                    }

                    eventType = xmlParser.next()
                }
            } catch (ex: Exception) {
                Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.")
                ex.printStackTrace()
            }
        }

        return null
    }

    /**
     * Chains two downloads: the picture first, then the large icon from inside the first
     * onPostExecute, then the listener. Example: with an empty imageUrl and a set largeIconUrl,
     * the first task returns null at once and imageBitmap stays null. The second task then fetches
     * the icon and onCompleted fires. A failure leaves its field null but never stops the chain.
     */
    private fun downloadImages(payload: NotificationPayload, listener: DownloadImageListener) {
        object : LoadBitmapAsyncTask() {
            override fun onPostExecute(result: Bitmap?) {
                super.onPostExecute(result)
                result?.let { payload.imageBitmap = it }

                object : LoadBitmapAsyncTask() {
                    override fun onPostExecute(result: Bitmap?) {
                        super.onPostExecute(result)
                        result?.let { payload.largeIconBitmap = it }

                        listener.onCompleted()
                    }
                }.execute(payload.largeIconUrl)
            }
        }.execute(payload.imageUrl)
    }

    /**
     * Called once per downloadImages call, after the second download ends.
     */
    private interface DownloadImageListener {
        fun onCompleted()
    }

    /**
     * Mutable holder that noticeNotification fills and getNotificationStyle and getNotification
     * read. Its strings default to "", so fromHtml never receives null. type holds one of the
     * constants below.
     */
    class NotificationPayload {
        companion object {
            const val DEFAULT = 0
            const val IMAGE = 1
            const val ANIMATION = 2
            const val MOVIE = 3
            const val EXPANDED = 10

            const val DEFAULT_GROUP = "Default"
            const val DEFAULT_GROUP_ID = 200_000_000
        }

        public var type: Int = 0
        public var title: String = ""
        public var alert: String = ""
        public var largeIconUrl: String = ""
        public var url: String = ""
        public var imageUrl: String = ""
        public var bigTitle: String = ""
        public var bigAlert: String = ""

        public var imageBitmap: Bitmap? = null
        public var largeIconBitmap: Bitmap? = null
    }

    /**
     * Downloads and decodes one bitmap off the main thread, reading only params[0].
     */
    open class LoadBitmapAsyncTask : AsyncTask<String, Void, Bitmap>() {
        override fun doInBackground(vararg params: String): Bitmap? {
            var bitmap: Bitmap? = null
            // An empty URL skips the network and yields null. A connection or decode failure
            // is caught here and also yields null.
            if (!TextUtils.isEmpty(params[0]))  {
                try {
                    val urlConnection : URLConnection = URL(params[0]).openConnection().apply {
                        doInput = true
                        // The 15,000 ms timeouts bound connecting and reading, so an unresponsive
                        // host makes the download fail instead of holding the notice indefinitely.
                        readTimeout = 15 * 1000
                        connectTimeout = 15 * 1000
                    }
                    urlConnection.connect()
                    val stream : InputStream = urlConnection.getInputStream()
                    // use closes the stream even if decoding throws. decodeStream returns null for
                    // data that is not an image.
                    stream.use { bitmap = BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return bitmap
        }
    }

    companion object {
        private const val TAG = "RichNotification"

        /**
         * The notices and the group summary are all posted on this one channel, the same one
         * createNotificationChannel registers.
         */
        const val NOTIFICATION_DEFAULT_CHANNEL_ID = "default"
        const val NOTIFICATION_DEFAULT_CHANNEL_NAME = "Default channel"
        const val NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION = "this is default channel."
    }
}
