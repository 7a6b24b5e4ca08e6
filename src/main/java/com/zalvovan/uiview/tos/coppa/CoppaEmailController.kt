/*
 * Sets how the back key closes a web view dialog, based on a floating back button that the view
 * manager exposes through its custom views under the "backButton" key. When that button is
 * visible, closing passes an explicit WebViewResult; otherwise close() is called with no result.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.view.View

import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController

internal class CoppaEmailController(
    activity: Activity,
    dialog: Dialog,
    contents: Contents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, contents, listener, config) {


    /**
     * Looked up on every access, so it follows the current layout. It is null when the custom
     * views are null or lack the key.
     */
    private val backButton: View?
        get() {
            val customViews = viewManager.customViews
            return customViews?.get("backButton")
        }

    fun disableBackButton() {
        val viewManager = viewManager
        // Other view manager types are left unchanged.
        if (viewManager is CoppaEmailViewManager) {
            viewManager.disableBackButton()
        }
    }

    override fun onBackPressed() {
        val backButton: View? = backButton
        if (backButton != null && backButton.visibility == View.VISIBLE) {
            close(WebViewResult(-1, ""))
        } else {
            close()
        }
    }

}
