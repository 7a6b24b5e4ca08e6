/*
 * Holds code and message pairs for terms outcomes; positive codes mark closings and negative ones
 * failures. Callers compare .first against incoming codes and pass the whole pair to onClosed or
 * onFailed.
 */
package com.zalvovan.uiview.tos.terms

object TermsResultCode {
    val RESULT_CLOSED_ALREADY_AGREED = 1 to "Already agreed"
    val RESULT_CLOSED_CANCELED_OPTIONAL = 2 to "Canceled"
    val RESULT_CLOSED_TERMS_EMPTY = 3 to "terms is empty"

    val RESULT_FAILED_TERMS_CANCELED = -1 to "TermsOfService canceled"
    val RESULT_FAILED_TERMS_ALREADY_SHOWING = -8 to "TermsOfService is already showing"
    val RESULT_FAILED_TERMS_API_ALREADY_CALLED = -9 to "API already called. Wait for initialize"
    val RESULT_FAILED_TERMS_CODE_EMPTY = -5100101 to "TermsCode is null or empty"
}
