/*
 * Holds the SDK's deep-link scheme and matches a url's path against one segment.
 */
package com.zalvovan.uiview.internal.util

/**
 * The SDK's deep links: SCHEME://<host>/<path>. Pages the SDK shows navigate to them to talk to
 * the app (host nmwebview), and the SDK's kits reach one another with them (host = kit).
 */
object WebViewDeepLinkUtil {
    const val SCHEME = "zalvovans"

    /** The path is the one segment given, with or without its slashes ("/close" matches "close"). */
    fun matches(path: String?, segment: String): Boolean {
        // Only the outer slashes are trimmed, so "/close/" matches "close" but "/a/close" does
        // not; a null path never matches.
        return path != null && path.trim('/') == segment
    }
}
