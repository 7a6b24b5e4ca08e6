/*
 * Lists the calls a page's web view client makes on its controller; NMWebViewClient makes them and
 * WebViewController implements them.
 */
package com.zalvovan.uiview.internal.template

import com.zalvovan.uiview.WebViewResult

/**
 * What the web view client of a shown page tells its controller.
 */
abstract class BaseWebViewController {
    abstract fun onPageStarted(url: String?)

    abstract fun onPageFinished(url: String?)

    abstract fun onPageError(errorCode: Int, description: String?)

    abstract fun onBackPressed()

    abstract fun close()

    /**
     * The result given here is what the listener receives with CLOSED.
     */
    abstract fun close(result: WebViewResult)

    /** The page gave the player a reward. */
    abstract fun reward()
}
