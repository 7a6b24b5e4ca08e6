/*
 * Shows one terms document by fetching it through getTermsData with a GetTermsCommand for the
 * given code, then opening it in a WebView whose events go to SingleTermsManagerShowListener. The
 * fetch callback sorts the result before anything is shown: codes above the closed-success code
 * end as closed, any other code but that one ends as failed, and only an exact match goes on to
 * display the first returned item. Listener callbacks go through the inherited onClosed and
 * onFailed with a log level.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult

internal object SingleTermsManager : TermsOfServiceManager() {

    /**
     * Also used by SingleTermsManagerShowListener as its log tag.
     */
    val TAG: String = SingleTermsManager::class.java.name

    const val LBS_TERMS_CODE = "location_info_ko"

    private const val apiCode = -2000

    override fun getApiCode(): Int {
        return apiCode
    }

    // Result code WebViewKit reports for the given error kind
    internal fun invokeErrorCode(kind:Int): Int {
        // Builds a WebViewResult for the given kind with 0 and returns its result code, so the
        // listener can match WebView failures against the same codes WebView would report.
        return WebViewResult.create(kind, 0).resultCode
    }

    fun getTermsCommand(termsCode:String): TermsCommand
    {
        return GetTermsCommand(termsCode)
    }

    @JvmStatic
    fun show(termsCode: String?, listener: TermsListener?) {
        // 0. Validate parameters
        if (termsCode == null || termsCode.length <= 0) {
            onFailed(listener, TermsResultCode.RESULT_FAILED_TERMS_CODE_EMPTY, 'e')
            return
        }

        // 1. Call termsData http command
        SingleTermsManager.getTermsData(ActivityManager.getInstance().activity,
                                        getTermsCommand(termsCode))
                        { result, termsDataList ->
            when {
                // closed without showing terms
                result.first > TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.first -> {
                    onClosed(listener, result, null, logLevel = 'i')
                    return@getTermsData
                }
                // fail
                result.first != TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.first -> {
                    onFailed(listener, result, logLevel = 'e')
                    return@getTermsData
                }
            }

            // 2. Show terms
            with(termsDataList?.getOrNull(0)) {
                if (this != null) {
                    WebView.contents(SingleTermsContents(this))
                            .listener(SingleTermsManagerShowListener(listener, this))
                            .show()
                } else {
                    Log.e(TAG, "getTermsData succeed but termsDataList is null")
                    onFailed(listener, TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR, logLevel = 'e')
                }
            }
        }
    }
}
