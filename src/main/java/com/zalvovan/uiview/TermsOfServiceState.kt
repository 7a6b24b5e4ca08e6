/*
 * TermsOfService maps WebView's OPENED, CLOSED and FAILED onto these; WebView's REWARDED has no
 * counterpart.
 */
package com.zalvovan.uiview

/**
 * What happened to a terms view (COPPA, buy limit).
 */
enum class TermsOfServiceState {
    OPENED,
    CLOSED,
    FAILED
}
