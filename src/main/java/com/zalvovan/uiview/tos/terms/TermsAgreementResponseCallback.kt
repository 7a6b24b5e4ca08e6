/*
 * Turns the two-argument result of an agreement-list request into one nested pair and submits it
 * through the continuation. This lets a blocking caller get the code, the message and the map as
 * one value.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.internal.util.Continuation

internal class TermsAgreementResponseCallback(
        private val cont: Continuation<Pair<Pair<Int, String>, Map<String, Boolean>?>>)
    : (Pair<Int, String>, Map<String, Boolean>?) -> Unit {
    override fun invoke(result: Pair<Int, String>, agreementMap: Map<String, Boolean>?) {
        // 동의 목록 요청의 네트워크/서버 실패 코드는 200 만큼 낮춰서 구분
        val baseResult = when (result.first) {
            TermsOfServiceResultCode.RESULT_FAILED_NETWORK_ERROR.first,
            TermsOfServiceResultCode.RESULT_FAILED_SERVER_FAILED.first -> {
                result.first - 200 to result.second
            }
            else -> result
        }

        // Other codes, including success, pass through unchanged. A null map stays null here.
        cont.submit(baseResult to agreementMap)
    }
}
