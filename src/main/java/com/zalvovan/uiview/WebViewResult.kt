/*
 * Carries a code, a message and optional data with every WebView event. The framework's own
 * failures come from create, which turns a kind and a sub code into a negative code and looks up
 * its message. Codes from contents or screens are passed on as they are.
 */
package com.zalvovan.uiview

/**
 * The result that comes with a WebView event: a code (0 is success), its message and, for some
 * contents, the data the view closed with.
 */
class WebViewResult @JvmOverloads constructor(
    val resultCode: Int,
    val message: String,
    val data: Any? = null
) {
    override fun toString(): String {
        return "[$resultCode] $message"
    }

    companion object {
        /** A view is already showing. */
        internal const val KIND_ALREADY_SHOWING = 8

        /** No activity to show on: Session.createSession was not called. */
        internal const val KIND_NO_ACTIVITY = 9

        /** The activity is finishing. */
        internal const val KIND_ACTIVITY_FINISHING = 10

        /** The page could not be loaded. */
        internal const val KIND_PAGE_ERROR = 11

        /** The screen the contents join reported a failure. */
        internal const val KIND_SCREEN_FAILED = 12

        /**
         * Kinds missing here fall back to "WebView error" in create.
         */
        private val MESSAGES = mapOf(
            KIND_ALREADY_SHOWING to "WebView is already showing",
            KIND_NO_ACTIVITY to "Activity is null. Please call Session.createSession",
            KIND_ACTIVITY_FINISHING to "Activity is finishing",
            KIND_PAGE_ERROR to "Fail to load the page",
            KIND_SCREEN_FAILED to "The view failed"
        )

        /**
         * The framework's own failures: -6500000 less 100 per kind and the sub code, so every one
         * is at or below -6500000 (kind 10, sub 0 gives -6501000).
         */
        @JvmStatic
        fun create(kind: Int, sub: Int): WebViewResult {
            // Kind 12 with sub 3 gives -6501203. A sub of 100 or more reaches into the next kind's
            // range: kind 8 with sub 100 equals kind 9 with sub 0.
            return WebViewResult(-6500000 - kind * 100 - sub, MESSAGES[kind] ?: "WebView error")
        }
    }
}
