/*
 * Shows a web page for adult verification and reports its outcome to EcaManager at most once per
 * instance. onLoadUrl reads the base URL from PlatformDetails, and buildVerificationUrl adds game,
 * locale, country, market and session values to it. The custom web client catches deep links
 * matched against WebViewDeepLinkUtil.SCHEME and "nmwebview". An "av" link with ExecutionType
 * AV_AUTH_COMPLETE only stores a PendingResult, and a "close" link closes the view. The listener
 * in show delivers the stored result, or a cancel, when the view closes, and an error when it
 * fails.
 */
package com.zalvovan.uiview.tos.eca

import android.content.Context
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import net.zalvovan.impl.ConfigurationImpl
import net.zalvovan.impl.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair

class EcaContents : Contents() {
    companion object {
        internal const val TAG = "EcaContents"

        private const val PATH_AV = "av"

        private const val PATH_CLOSE = "close"
        private const val EXECUTION_TYPE_AV_AUTH_COMPLETE = "AV_AUTH_COMPLETE"
        private const val TYPE_PLAYER_ID = "p"
    }

    /**
     * Set on the first delivery and never reset, so an instance reports one result at most; a
     * second show on the same instance would report nothing.
     */
    private val resultDelivered = AtomicBoolean(false)

    private fun deliverResultOnce(
        error: Pair<Int, String>?,
        isEntryAllowed: Boolean,
        status: String,
        message: String = TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.second
    ) {
        // compareAndSet makes the check and the set one atomic step, so two events racing on
        // different threads still produce a single EcaManager call; the later one is dropped
        // without a log.
        if (resultDelivered.compareAndSet(false, true)) {
            EcaManager.onVerificationResult(error, isEntryAllowed, status, message)
        }
    }

    // Result reported by the page; delivered only once the web view is closed.
    @Volatile
    internal var pendingResult: PendingResult? = null

    override fun getGlobal() = EcaGlobal

    override fun getDefaultConfig(): WebViewConfig = WebViewConfig()
        .useDim(true)
        .byGMC2StrokeColor()
        .addUserAgent("TermsOfService/4.10.1.0.1")

    /**
     * When termsKwsWebUrl is null or empty, this returns an error result built from
     * EcaResultCode.EMPTY_URL's code and message instead of a URL, so no page is loaded.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val webUrl = PlatformDetails.get("termsKwsWebUrl")
        if (webUrl.isNullOrEmpty()) {
            Log.e(TAG, "termsKwsWebUrl is empty")
            return URLResult(EcaResultCode.EMPTY_URL.let { (code, message) -> WebViewResult(code, message) })
        }
        Log.d(TAG, "Loading ECA verification view")
        return URLResult(buildVerificationUrl(webUrl))
    }

    /**
     * A missing value becomes an empty parameter rather than being left out, so the page always
     * gets all nine keys; Uri.Builder encodes each value and keeps any query already on webUrl.
     */
    internal fun buildVerificationUrl(webUrl: String): String {
        val session = SessionImpl.getInstance()
        return Uri.parse(webUrl).buildUpon()
            .appendQueryParameter("gameCode", ConfigurationImpl.getInstance()?.gameCode ?: "")
            .appendQueryParameter("language", Locale.getDefault().toString())
            .appendQueryParameter("countryCode", session.countryCode ?: "")
            .appendQueryParameter("joinedCountryCode", session.joinedCountryCode ?: "")
            .appendQueryParameter("webViewType", "sdk")
            .appendQueryParameter("nmmarket", ConfigurationImpl.getInstance()?.market ?: "")
            .appendQueryParameter("type", TYPE_PLAYER_ID)
            .appendQueryParameter("accessToken", session.gameToken ?: "")
            .appendQueryParameter("playerId", session.playerID ?: "")
            .build().toString()
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Returning true consumes the navigation; an empty URL, or any link not handled below,
             * goes to the base client.
             */
            override fun onPageLoading(view: android.webkit.WebView, url: String?): Boolean {
                if (url.isNullOrEmpty()) {
                    return super.onPageLoading(view, url)
                }

                val uri = Uri.parse(url)
                val isMatched = isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, "nmwebview")

                if (isMatched) {
                    // The path and an exact, case-sensitive ExecutionType must both match; an "av"
                    // link with another type is not consumed here and falls through to the close
                    // check and then to super.
                    if (WebViewDeepLinkUtil.matches(uri.path, PATH_AV) &&
                        uri.getQueryParameter("ExecutionType") == EXECUTION_TYPE_AV_AUTH_COMPLETE
                    ) {
                        handleAvAuthComplete(uri)
                        return true
                    }
                    // Closing records nothing, so if no AV result was stored earlier, the CLOSED
                    // event reports a cancel.
                    if (WebViewDeepLinkUtil.matches(uri.path, PATH_CLOSE)) {
                        this@EcaContents.closeThisWebView()
                        return true
                    }
                }

                return super.onPageLoading(view, url)
            }

            /**
             * Stores the result but leaves the page open; EcaManager only hears of it once the
             * view reaches CLOSED.
             */
            private fun handleAvAuthComplete(uri: Uri) {
                val isNeededStr = uri.getQueryParameter("isNeeded")
                // A missing isNeeded stores an invalid-response error with entry denied and status
                // UNKNOWN, replacing any result stored earlier.
                if (isNeededStr == null) {
                    Log.e(TAG, "AV_AUTH_COMPLETE: 'isNeeded' key is missing")
                    this@EcaContents.pendingResult =
                        PendingResult(
                            EcaResultCode.WEBVIEW_INVALID_RESPONSE,
                            false,
                            AdultVerificationStatus.UNKNOWN
                        )
                    return
                }

                val statusRaw = uri.getQueryParameter("status") ?: ""
                // Matches enum names ignoring case, so "verified" gives VERIFIED; a missing or
                // unrecognised status becomes UNVERIFIED and is logged, yet the stored result
                // still carries no error.
                val status = AdultVerificationStatus.values().firstOrNull {
                    it.name.equals(statusRaw, ignoreCase = true)
                } ?: AdultVerificationStatus.UNVERIFIED.also {
                    Log.e(TAG, "AV_AUTH_COMPLETE: unknown status=$statusRaw")
                }
                // toBoolean is true only for "true" in any case; any other value reads as false,
                // so isNeeded=false gives isEntryAllowed=true.
                val isNeeded = isNeededStr.toBoolean()
                val isEntryAllowed = !isNeeded
                val message = if (isNeeded) {
                    "Adult verification is still required. Game entry is blocked."
                } else {
                    "Adult verification has been completed."
                }

                Log.d(
                    TAG,
                    "AV_AUTH_COMPLETE received (stored, webview not closed): isNeeded=$isNeeded, status=$status"
                )

                // Each later AV_AUTH_COMPLETE overwrites this, so only the last one before closing
                // is delivered.
                this@EcaContents.pendingResult = PendingResult(
                    null,
                    isEntryAllowed,
                    status.name,
                    message
                )
            }
        }
    }

    /**
     * Opens the view with a listener that turns its states into EcaManager calls; states other
     * than OPENED, CLOSED and FAILED are ignored.
     */
    fun show() {
        WebView.contents(this)
            .listener(object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    when (state) {
                        WebViewState.OPENED ->
                            EcaManager.onOpened()

                        WebViewState.CLOSED ->
                            pendingResult?.let {
                                deliverResultOnce(it.error, it.isEntryAllowed, it.status, it.message)
                            } ?: deliverResultOnce(EcaResultCode.CANCELED, false, AdultVerificationStatus.UNVERIFIED.name)

                        WebViewState.FAILED -> {
                            // A result code equal to that of WebViewResult.create(10, 0) maps to
                            // ACTIVITY_FINISHING; any other failure becomes a web view error
                            // carrying the result's message.
                            val error = when (result.resultCode) {
                                WebViewResult.create(
                                    10,
                                    0
                                ).resultCode -> EcaResultCode.ACTIVITY_FINISHING

                                else -> EcaResultCode.webViewError(result.message)
                            }
                            deliverResultOnce(error, false, AdultVerificationStatus.UNKNOWN)
                        }

                        else -> Unit
                    }
                }
            }).show()
    }

    /**
     * Holds what the page reported until the view closes; a null error means success, and message
     * defaults to the closed-success text.
     */
    internal data class PendingResult(
        val error: Pair<Int, String>?,
        val isEntryAllowed: Boolean,
        val status: String,
        val message: String = TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.second
    )
}
