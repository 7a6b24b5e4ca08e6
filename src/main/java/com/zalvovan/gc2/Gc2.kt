/*
 * Kotlin entry to two session lookups: get forwards the key to the session's getUrl, and
 * getClientIP reads the stored client address. Either may return null.
 */
package com.zalvovan.gc2

import android.content.Context
import net.zalvovan.impl.SessionDataManager
import net.zalvovan.impl.SessionImpl

/**
 * Reads the GMC2 constants the session fetched, and the client address the GMC2 server saw.
 */
object Gc2 {
    fun get(key: String): String? = SessionImpl.getInstance().getUrl(key)

    fun getClientIP(context: Context): String? = SessionDataManager.getClientIP(context)
}
