/*
 * Configures, once on construction, the web view that ViewManager creates for each shown page.
 */
package com.zalvovan.uiview.internal.webkit

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * The web view of the SDK's pages: scripts and DOM storage on, text at 100%.
 */
@SuppressLint("SetJavaScriptEnabled")
class NMWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // A fixed 100 ignores the system font-size setting, so pages lay out at their own sizes.
        settings.textZoom = 100
    }
}
