/*
 * Builds the result code and message pairs that adult verification reports. Most entries take the
 * first value of the pair from TermsOfServiceResultCode.from with this object's API code and
 * replace the message. The two fixed codes and webViewError use literal numbers instead.
 */
package com.zalvovan.uiview.tos.eca

import com.zalvovan.uiview.TermsOfServiceResultCode

internal object EcaResultCode {
    private const val API_CODE = -6000

    val NOT_SIGN_IN: Pair<Int, String> = TermsOfServiceResultCode.from(
        TermsOfServiceResultCode.RESULT_FAILED_NOT_SIGN_IN,
        API_CODE
    ).let { it.first to "Session SignIn has not been called. Please request adult verification after Session SignIn." }

    val EMPTY_URL: Pair<Int, String> = TermsOfServiceResultCode.from(
        TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL,
        API_CODE
    ).let { it.first to "GC2 'termsKwsUrl' or 'termsKwsWebUrl' is not registered." }

    val ALREADY_SHOWING: Pair<Int, String> = TermsOfServiceResultCode.from(
        TermsOfServiceResultCode.RESULT_FAILED_ALREADY_SHOWING,
        API_CODE
    ).let { it.first to "Adult verification is already in progress. Please wait for the previous request to complete." }

    /**
     * Unlike the entries above, this one keeps the pair returned by from unchanged, message
     * included.
     */
    val ACTIVITY_FINISHING: Pair<Int, String> = TermsOfServiceResultCode.from(
        TermsOfServiceResultCode.RESULT_FAILED_ACTIVITY_FINISHING,
        API_CODE
    )
    val CANCELED: Pair<Int, String> = -5106101 to "Adult verification was cancelled by user."
    val WEBVIEW_INVALID_RESPONSE: Pair<Int, String> =
        -5106102 to "Adult verification view response is invalid. 'isNeeded' key is missing."

    /**
     * An empty response falls back to the default text, so callers can pass the raw response as
     * is. For example, "" yields the network-error sentence, while "timeout" becomes the message.
     */
    fun networkError(response: String): Pair<Int, String> =
        TermsOfServiceResultCode.from(TermsOfServiceResultCode.RESULT_FAILED_NETWORK_ERROR, API_CODE).let {
            val message =
                response.takeIf { it.isNotEmpty() } ?: "Adult verification API request failed by network error."
            it.first to message
        }

    /**
     * Uses the same empty-string fallback as networkError, with the server-error sentence as the
     * default.
     */
    fun serverFailed(response: String): Pair<Int, String> =
        TermsOfServiceResultCode.from(TermsOfServiceResultCode.RESULT_FAILED_SERVER_FAILED, API_CODE).let {
            val message =
                response.takeIf { it.isNotEmpty() } ?: "Adult verification API request failed by server response error."
            it.first to message
        }

    /**
     * This is not routed through from, so its code does not depend on API_CODE.
     */
    fun webViewError(message: String): Pair<Int, String> =
        -5106102 to (message.takeIf { it.isNotEmpty() } ?: "Adult verification view communication failed.")
}
