/*
 * Builds the body of each push log and sends it through LogImpl as a ZalvovanLog.PUSH log, with
 * sub code 3 for a push received, 4 for a tap and 5 for a dismissal. getBody sets the fields all
 * three share. receivePush adds the push type and segment ids, and the other two add AbTest only
 * when it is given.
 */
package com.zalvovan.pushnotification.impl

import net.zalvovan.impl.LogImpl
import net.zalvovan.impl.ZalvovanLog

/**
 * The platform logs of a push received (3), its notification tapped (the push executed, 4) or dismissed (5). The
 * game code is the caller's, as the push service may run before any session.
 */
internal object PushNotificationLog {

    /**
     * type 3 is a push without an image file, 4 one with it; segment ids are -1 when the push has none.
     */
    fun receivePush(gameCode: String, pushId: String, type: Int, csId: Long, hId: Long, sId: Long) {
        // Received logs never carry AbTest.
        val body = getBody(gameCode, pushId, null)
        body["PushType"] = type
        body["CrossSegmentId"] = csId
        body["HistoryId"] = hId
        body["SegmentId"] = sId
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.PUSH, 3, body)
    }

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.PUSH, 4, getBody(gameCode, pushId, abTest))
    }

    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.PUSH, 5, getBody(gameCode, pushId, abTest))
    }

    private fun getBody(gameCode: String, pushId: String, abTest: Int?): HashMap<String, Any> {
        val body = HashMap<String, Any>()
        body["GameCode"] = gameCode
        // A numeric push id is sent as a number, as ZalvovanLog.receivePush does.
        body["SenderId"] = pushId.toLongOrNull() ?: pushId
        // Left out when null, since the body map holds only non-null values.
        abTest?.let { body["AbTest"] = it }
        return body
    }
}
