/*
 * Builds what the terms pages need. One function returns the result that opens a page, or a
 * failure result when no url is configured. The other returns a web view client that reads a
 * number a page reports through a deep link and hands it to a callback.
 */
package com.zalvovan.uiview.tos

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.base.PlatformDetails
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.eca.EcaContents

/**
 * The address of a terms page the GMC2 constant gcKey names, for the signed-in player: the query
 * the adult-verification page gets (EcaContents.buildVerificationUrl: game code, player id, game
 * token, language, country), as the page needs to know whom it serves.
 */
internal object TosPage {
    fun urlResult(gcKey: String): Contents.URLResult {
        val webUrl = PlatformDetails.get(gcKey)
        if (webUrl.isNullOrEmpty()) {
            // A missing or empty url becomes a failure result whose message starts with the key,
            // so it says which setting was empty.
            val (code, message) = TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL
            return Contents.URLResult(WebViewResult(code, "$gcKey : $message"))
        }
        return Contents.URLResult(EcaContents().buildVerificationUrl(webUrl))
    }

    /**
     * The page's client: the page reports a number (SCHEME://nmwebview/path?key=N), which report
     * gets with the web view's context; the page's other links go to NMWebViewClient.
     */
    fun reportingClient(controller: BaseWebViewController, path: String, key: String,
                        report: (Context, Int) -> Unit): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView, url: String?): Boolean {
                if (isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, HOST) &&
                    WebViewDeepLinkUtil.matches(Uri.parse(url).path, path)) {
                    Uri.parse(url).getQueryParameter(key)?.toIntOrNull()?.let { report(view.context, it) }
                    return true
                }
                // Every other link, including close and reward, gets the shared handling.
                return super.onPageLoading(view, url)
            }
        }
    }
}
