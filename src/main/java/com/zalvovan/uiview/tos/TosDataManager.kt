/*
 * Stores two numbers per player in one private shared-preferences file, each under a key made of a
 * prefix plus the player id. getCoppaStatus is static for Java callers, and the other accessors
 * are internal.
 */
package com.zalvovan.uiview.tos

import android.app.Activity
import android.content.Context

/**
 * What the terms views learn about a player and keep on the device (preferences "ZalvovanS.Tos"):
 * the COPPA status the COPPA e-mail page reports, and the buy-limit level the buy-limit page sets.
 * Both are 0 until a page has reported one.
 */
object TosDataManager {
    private const val PREFERENCE_NAME = "ZalvovanS.Tos"
    private const val KEY_COPPA_STATUS = "coppaStatus_"
    private const val KEY_BUY_LIMIT_LEVEL = "buyLimitLevel_"

    @JvmStatic
    fun getCoppaStatus(activity: Activity, playerId: String?): Int {
        // A null playerId turns into the key suffix "null", so all calls without an id share one
        // entry.
        return activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_COPPA_STATUS + playerId, 0)
    }

    internal fun setCoppaStatus(context: Context, playerId: String?, status: Int) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // read right after sees the new value.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_COPPA_STATUS + playerId, status).apply()
    }

    internal fun getBuyLimitLevel(context: Context, playerId: String?): Int {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_BUY_LIMIT_LEVEL + playerId, 0)
    }

    internal fun setBuyLimitLevel(context: Context, playerId: String?, level: Int) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_BUY_LIMIT_LEVEL + playerId, level).apply()
    }
}
