/*
 * TermsOfService calls onEvent with the state it maps from WebView's; no result is passed along.
 */
package com.zalvovan.uiview

/**
 * Receives the events of a terms view (TermsOfService.show(COPPA or BUY_LIMIT, listener)).
 */
interface TermsOfServiceEventListener {
    fun onEvent(state: TermsOfServiceState)
}
