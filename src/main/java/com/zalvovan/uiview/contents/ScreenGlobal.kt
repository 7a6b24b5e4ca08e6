/*
 * Supplies two pieces that screen-backed contents such as Notice and Promotion share. The first is
 * a Global whose code and name are chosen per kind but whose preference file is common to all. The
 * second is a listener that forwards a screen's four callbacks to an OnWebViewEventListener as
 * OPENED, CLOSED, FAILED and REWARDED.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.UIView
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * The Global of the contents that join the program's screens and of CommonWebView.
 */
internal class ScreenGlobal(override val contentsCode: Int, override val contentsName: String) : Contents.Global() {
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.WebView")
}

/**
 * A screen's four callbacks as WebView events.
 */
internal class ScreenListener(private val listener: OnWebViewEventListener) : UIView.UIViewListener {
    override fun onOpened() {
        listener.onEvent(WebViewState.OPENED, WebViewResult(0, "Success"))
    }

    override fun onClosed() {
        listener.onEvent(WebViewState.CLOSED, WebViewResult(0, "Success"))
    }

    override fun onFailed() {
        // A failure carries a result built from the screen-failed kind, unlike the other three
        // callbacks, which pass the fixed code 0.
        listener.onEvent(WebViewState.FAILED, WebViewResult.create(WebViewResult.KIND_SCREEN_FAILED, 0))
    }

    override fun onRewarded() {
        listener.onEvent(WebViewState.REWARDED, WebViewResult(0, "Rewarded"))
    }
}
