package com.zalvovan.uiview.tos

import com.zalvovan.base.PlatformDetails
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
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
            val (code, message) = TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL
            return Contents.URLResult(WebViewResult(code, "$gcKey : $message"))
        }
        return Contents.URLResult(EcaContents().buildVerificationUrl(webUrl))
    }
}
