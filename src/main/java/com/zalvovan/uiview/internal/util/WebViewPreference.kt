/*
 * Remembers, for each kind of contents, the day "don't show today" was chosen, as a yyyyMMdd
 * string in a private shared-preferences file. A kind counts as hidden only while that stored day
 * equals today's.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The preferences of a kind of contents (Contents.Global.preferenceConfig names the file).
 */
class WebViewPreference(context: Context, config: Config) {
    private val preferences = context.getSharedPreferences(config.name, Context.MODE_PRIVATE)

    data class Config(val name: String)

    /** The contents' view was closed with "don't show today" checked today. */
    fun isNotShowToday(contentsName: String): Boolean {
        // A value stored on an earlier day no longer equals today(), so the view shows again once
        // the date changes on the device's clock and time zone.
        return preferences.getString(NOT_SHOW_TODAY + contentsName, null) == today()
    }

    fun setNotShowToday(contentsName: String) {
        preferences.edit().putString(NOT_SHOW_TODAY + contentsName, today()).apply()
    }

    /**
     * Locale.US keeps the digits the same whatever the device language, so stored and compared
     * strings match.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    companion object {
        private const val NOT_SHOW_TODAY = "notShowToday_"
    }
}
