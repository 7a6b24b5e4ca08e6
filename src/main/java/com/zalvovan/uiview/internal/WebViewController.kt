/*
 * Drives one page in a dialog from open to close. open inflates the contents' views through the
 * view manager, attaches the contents' web view client, shows the dialog, starts watching the
 * keyboard and loads the url. The client then calls back into the page, error, back, close and
 * reward methods, which pass work on to the view manager or the listener. close tears everything
 * down once and reports CLOSED last.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * Runs one shown page: puts the contents' views in the dialog, loads the page, and reports
 * OPENED, CLOSED (once) and REWARDED to the listener. Back goes back in the page, then closes.
 */
open class WebViewController(
    val activity: Activity,
    val dialog: Dialog,
    val contents: Contents,
    private val listener: OnWebViewEventListener,
    val config: WebViewConfig.Value
) : BaseWebViewController() {

    /**
     * Built on first read, which in the normal order is open's inflate call, so the contents
     * decide which view manager and layout are used.
     */
    val viewManager: BaseViewManager by lazy { contents.getViewManager(this, config) }

    /**
     * Guards close so that the preference write, the dismissal and the CLOSED event happen at most
     * once, even when back, the close button and a deep link all fire.
     */
    private var isClosed = false
    private var isKeyboardShowing = false
    /**
     * Holds the orientation last passed to the view manager, so other configuration changes don't
     * rebuild the layout.
     */
    private var orientation = activity.resources.configuration.orientation
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    internal fun open(url: String) {
        viewManager.inflate()
        val webView = viewManager.webView
        webView?.webViewClient = contents.getWebViewClient(this)
        if (!contents.getHardwareAcceleration()) {
            webView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        dialog.show()
        watchKeyboard()
        Log.d(TAG, "load : $url")
        webView?.loadUrl(url)
        // OPENED is reported as soon as loading starts, not when the page finishes.
        listener.onEvent(WebViewState.OPENED, WebViewResult(0, "Success"))
    }

    /**
     * The keyboard counts as shown when the visible part of the dialog's window is less than 85%
     * of its height.
     */
    private fun watchKeyboard() {
        val decorView = dialog.window?.decorView ?: return
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // Example: a 2000 px decor view with a 1500 px visible frame gives 1500 < 1700, so the
            // keyboard counts as shown. A height of 0, meaning the view is not laid out yet,
            // always counts as hidden.
            val showing = decorView.height > 0 && ViewUtil.getAdjustResizeContentHeight(dialog) < decorView.height * 0.85
            // Only changes are passed on, because a global layout callback fires on every layout
            // pass.
            if (showing != isKeyboardShowing) {
                isKeyboardShowing = showing
                viewManager.onKeyboardVisibilityChanged(showing)
            }
        }
        decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    internal fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            viewManager.onOrientationChanged(orientation)
        }
    }

    internal fun onResume() {
        viewManager.webView?.onResume()
    }

    internal fun onPause() {
        viewManager.webView?.onPause()
    }

    override fun onPageStarted(url: String?) {
        viewManager.onPageLoading(true, null)
    }

    override fun onPageFinished(url: String?) {
        viewManager.onPageLoading(false, viewManager.webView?.title)
    }

    override fun onPageError(errorCode: Int, description: String?) {
        Log.w(TAG, "page error : [$errorCode] $description")
        viewManager.onPageError()
    }

    override fun onBackPressed() {
        val webView = viewManager.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            close()
        }
    }

    override fun close() {
        close(WebViewResult(0, "Success"))
    }

    override fun close(result: WebViewResult) {
        if (isClosed) {
            return
        }
        isClosed = true
        // The day is stored under the contents' name, so isNotShowToday answers true for that kind
        // until the date changes.
        if (viewManager.isNotShowTodayChecked) {
            WebViewPreference(activity, contents.getGlobal().preferenceConfig)
                .setNotShowToday(contents.getGlobal().contentsName)
        }
        // Removes the keyboard listener so it stops calling the view manager after close.
        layoutListener?.let { dialog.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        viewManager.webView?.loadUrl("about:blank")
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        // The link is cleared only while it still points here, so a newer controller registered on
        // the same contents is left in place.
        if (contents.controller === this) {
            contents.controller = null
        }
        // CLOSED is reported only after all of the teardown above has run.
        listener.onEvent(WebViewState.CLOSED, result)
    }

    override fun reward() {
        listener.onEvent(WebViewState.REWARDED, WebViewResult(0, "Rewarded"))
    }

    companion object {
        private const val TAG = "WebViewController"
    }
}
