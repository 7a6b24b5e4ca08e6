/*
 * Controller for the single-terms page. The agree button of SingleTermsViewManager calls agree,
 * which acts on the terms held by SingleTermsContents.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController

/**
 * The page of one terms: agreeing keeps and posts the agreement, then closes with result code 1
 * and the terms as data; back or close without agreeing closes with code 0.
 */
internal class SingleTermsController(
    activity: Activity,
    dialog: Dialog,
    private val singleTermsContents: SingleTermsContents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : WebViewController(activity, dialog, singleTermsContents, listener, config) {

    /**
     * The agreement is recorded first; close then hands the caller the TermsData as the result's
     * data.
     */
    fun agree() {
        val termsData = singleTermsContents.termsData
        TermsOfServiceManager.agree(activity, termsData.termsCode, true)
        close(WebViewResult(RESULT_AGREED, "Agreed", termsData))
    }

    companion object {
        const val RESULT_AGREED = 1
    }
}
