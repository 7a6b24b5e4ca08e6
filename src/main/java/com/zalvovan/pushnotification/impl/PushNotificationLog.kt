package com.zalvovan.pushnotification.impl

import net.zalvovan.impl.LogImpl
import net.zalvovan.impl.ZalvovanLog

/**
 * The platform logs of a push notification tapped (the push executed, 4) or dismissed (5).
 */
internal object PushNotificationLog {

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.PUSH, 4, getBody(gameCode, pushId, abTest))
    }

    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.PUSH, 5, getBody(gameCode, pushId, abTest))
    }

    private fun getBody(gameCode: String, pushId: String, abTest: Int?): Map<String, Any> {
        val body = HashMap<String, Any>()
        body["GameCode"] = gameCode
        body["SenderId"] = pushId.toLongOrNull() ?: pushId
        abTest?.let { body["AbTest"] = it }
        return body
    }
}
