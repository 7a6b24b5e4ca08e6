package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import net.zalvovan.Push
import net.zalvovan.impl.SessionImpl
import net.zalvovan.push.impl.PushImpl

/**
 * The player's push settings on the push server (notice, game and night notice), kept by the
 * older generation's push (PushImpl). Only what the terms of service call; the push issue owns
 * the whole of it.
 */
object PushNotification {
    enum class AllowType {
        NONE, ON, OFF
    }

    /**
     * NONE leaves that setting as it is.
     */
    class AllowTypes(val notice: AllowType, val game: AllowType, val nightNotice: AllowType)

    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (Result) -> Unit) {
        val sessionImpl = SessionImpl.getInstance()
        PushImpl.getInstance().requestUpdateAllowPush(context, sessionImpl.playerID,
            Push.AllowPushNotification.valueOf(allowTypes.notice.name),
            Push.AllowPushNotification.valueOf(allowTypes.game.name),
            Push.AllowPushNotification.valueOf(allowTypes.nightNotice.name),
            sessionImpl.gameToken) { result ->
            listener(Result(result.domain, result.code, result.message))
        }
    }
}
