/*
 * Registers the single-terms page with the WebView framework and makes its controller a
 * SingleTermsController, which reads the terms from the contents.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object SingleTermsGlobal : Contents.Global() {
    override val contentsCode: Int = 0

    override val contentsName: String = "singleTerms"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        // The contents must be a SingleTermsContents; any other Contents throws ClassCastException
        // here.
        return SingleTermsController(activity, dialog, contents as SingleTermsContents, listener, config)
    }
}
