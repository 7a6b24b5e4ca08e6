/*
 * WebView wraps this listener in its own, which clears the shown contents on CLOSED or FAILED
 * before passing each event on.
 */
package com.zalvovan.uiview

/**
 * Receives the events of a view that WebView shows.
 */
interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)
}
