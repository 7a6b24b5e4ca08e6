/*
 * Describes the eca contents to the web view framework: its contents code, name and preference
 * config. It also supplies the controller used for this contents.
 */
package com.zalvovan.uiview.tos.eca

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

object EcaGlobal : Contents.Global() {
    override val contentsCode: Int = 0

    override val contentsName: String = "eca"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {
            /**
             * A back press calls close() instead of the base controller's back handling.
             */
            override fun onBackPressed() {
                close()
            }
        }
    }
}
