package com.zalvovan.pushnotification

import net.zalvovan.impl.LogImpl
import net.zalvovan.impl.ZalvovanLog

/**
 * The platform log of a received push. The game code is the caller's, as the push service may run
 * before any session.
 */
internal object PushNotificationLog {

    /**
     * type 3 is a push without an image file, 4 one with it; segment ids are -1 when the push has none.
     */
    fun receivePush(gameCode: String, pushId: String, type: Int, csId: Long, hId: Long, sId: Long) {
        val body = HashMap<String, Any>()
        body["GameCode"] = gameCode
        // A numeric push id is sent as a number, as ZalvovanLog.receivePush does.
        body["SenderId"] = pushId.toLongOrNull() ?: pushId
        body["PushType"] = type
        body["CrossSegmentId"] = csId
        body["HistoryId"] = hId
        body["SegmentId"] = sId
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.PUSH, 3, body)
    }
}
