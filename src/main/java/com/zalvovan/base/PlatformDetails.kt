/*
 * Reads each setting from the session on every access, so values follow the constants fetched
 * last.
 */
package com.zalvovan.base

import net.zalvovan.impl.SessionImpl

/**
 * The platform's settings from the GMC2 constants the session fetched.
 */
object PlatformDetails {
    val gatewayUrl: String?
        get() = get("gatewayUrl")

    val gatewayUrlAuth: String?
        get() = get("gatewayUrlAuth")

    fun get(key: String): String? = SessionImpl.getInstance().getUrl(key)
}
