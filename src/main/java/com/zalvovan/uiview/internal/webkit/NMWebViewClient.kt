/*
 * Connects a web view's navigation and load events to a BaseWebViewController. Both
 * shouldOverrideUrlLoading overloads lead into onPageLoading, which subclasses override to catch
 * their own links before falling back to the shared close and reward links. Page start, page
 * finish and main-frame errors go straight to the controller. onPageLink and isMatchedUrl sit in
 * the companion so other clients can reuse the same link handling.
 */
package com.zalvovan.uiview.internal.webkit

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

/**
 * Tells the controller of the page's loading, and takes the page's deep links
 * (SCHEME://nmwebview/close and /reward); contents add their own in onPageLoading.
 */
open class NMWebViewClient(protected val controller: BaseWebViewController) : WebViewClient() {

    /**
     * The page navigates to url: true when it was handled here and the web view must not load it.
     */
    open fun onPageLoading(view: WebView, url: String?): Boolean {
        return onPageLink(url, Runnable { controller.close() }, Runnable { controller.reward() })
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A null request url is passed on as null; onPageLink returns false for it, so the web
        // view loads normally.
        return onPageLoading(view, request.url?.toString())
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        return onPageLoading(view, url)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        controller.onPageStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        controller.onPageFinished(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Errors for subresources such as images are ignored, so only a failed main page shows the
        // error layout.
        if (request.isForMainFrame) {
            controller.onPageError(error.errorCode, error.description?.toString())
        }
    }

    companion object {
        const val HOST = "nmwebview"

        /**
         * The page's deep links (SCHEME://nmwebview/close and /reward run close and reward): true
         * when url is one of SCHEME://nmwebview, which the web view must not load.
         */
        @JvmStatic
        fun onPageLink(url: String?, close: Runnable, reward: Runnable): Boolean {
            if (url == null || !isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, HOST)) {
                return false
            }
            val path = Uri.parse(url).path
            when {
                WebViewDeepLinkUtil.matches(path, "close") -> close.run()
                WebViewDeepLinkUtil.matches(path, "reward") -> reward.run()
            }
            return true
        }

        /** The url has that scheme and host (case is ignored). */
        fun isMatchedUrl(url: String?, scheme: String, host: String): Boolean {
            if (url == null) {
                return false
            }
            val uri = Uri.parse(url)
            // A url with no scheme or host yields null here, and null never equals the expected
            // scheme or host.
            return scheme.equals(uri.scheme, ignoreCase = true) && host.equals(uri.host, ignoreCase = true)
        }
    }
}
