/*
 * Turns WebView events for one shown terms document into TermsListener callbacks through
 * SingleTermsManager's onClosed and onFailed. OPENED is forwarded directly. FAILED codes are
 * mapped to terms results. CLOSED is judged by the result code and by whether the shown TermsData
 * is required. Other states are ignored.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

/**
 * termsDataNotNull is non-null
 */
internal class SingleTermsManagerShowListener(
        private val listener: TermsListener?,
        private val termsDataNotNull: TermsData): OnWebViewEventListener {
    override fun onEvent(state: WebViewState, result: WebViewResult) {
        when (state){
            WebViewState.OPENED -> {
                listener?.onOpened()
            }

            WebViewState.FAILED -> {
                with (result) {
                    // A failure whose code equals the already-agreed code is reported as a close,
                    // not a failure.
                    when (resultCode) {
                        TermsResultCode.RESULT_CLOSED_ALREADY_AGREED.first -> {
                            SingleTermsManager.onClosed(listener, TermsResultCode.RESULT_CLOSED_ALREADY_AGREED, null, logLevel = 'i')
                        }
                        else -> {
                            // Codes above this threshold go to the listener unchanged together
                            // with the WebView message.
                            if (resultCode > -6500000) {
                                SingleTermsManager.onFailed(listener, Pair(resultCode, message), logLevel = 'w')
                            } else {
                                // Lower codes are compared with the codes invokeErrorCode gives
                                // for kinds 10 and 8 and mapped to named results. Any other code
                                // is logged and reported as unknown error.
                                val pair = when (resultCode) {
                                    SingleTermsManager.invokeErrorCode(10) -> {
                                        TermsOfServiceResultCode.RESULT_FAILED_ACTIVITY_FINISHING
                                    }
                                    SingleTermsManager.invokeErrorCode(8) -> {
                                        TermsResultCode.RESULT_FAILED_TERMS_ALREADY_SHOWING
                                    }
                                    else -> {
                                        Log.w(SingleTermsManager.TAG, "WebViewKit occurred unkown error : [$resultCode] $message")
                                        TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR
                                    }
                                }
                                SingleTermsManager.onFailed(listener, pair, logLevel = 'w')
                            }
                        }
                    }
                }
            }

            WebViewState.CLOSED -> {
                when {
                    // handle canceled case earlier than RESULT_CLOSED_SUCCESS
                    result.resultCode != 1 && termsDataNotNull.isRequired -> {
                        SingleTermsManager.onFailed(listener, TermsResultCode.RESULT_FAILED_TERMS_CANCELED, logLevel = 'd')
                    }
                    else -> {
                        // The map holds the shown term's code mapped to true, and only when the
                        // result data is a TermsData; otherwise it is null.
                        val map:HashMap<String, Boolean>? =
                                (result.data as? TermsData)?.let { hashMapOf(it.termsCode to true) }
                        // We attach data code value for TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS,
                        // although there is only one termsCode here
                        val pair = if (termsDataNotNull.isRequired || result.resultCode == 1) TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS
                        else TermsResultCode.RESULT_CLOSED_CANCELED_OPTIONAL
                        SingleTermsManager.onClosed(listener, pair, map, logLevel = 'd')
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
    }
}
