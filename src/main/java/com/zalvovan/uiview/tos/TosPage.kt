package com.zalvovan.uiview.tos

import android.net.Uri
import com.zalvovan.base.PlatformDetails
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import net.zalvovan.Configuration
import net.zalvovan.impl.SessionImpl
import java.util.Locale

/**
 * The address of a terms page the GMC2 constant gcKey names, for the signed-in player: game code,
 * player id, game token, language and country, as the page needs to know whom it serves.
 */
internal object TosPage {
    fun urlResult(gcKey: String): Contents.URLResult {
        val webUrl = PlatformDetails.get(gcKey)
        if (webUrl.isNullOrEmpty()) {
            val (code, message) = TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL
            return Contents.URLResult(WebViewResult(code, "$gcKey : $message"))
        }
        val session = SessionImpl.getInstance()
        return Contents.URLResult(Uri.parse(webUrl).buildUpon()
            .appendQueryParameter("gameCode", Configuration.getGameCode() ?: "")
            .appendQueryParameter("playerId", session.playerID ?: "")
            .appendQueryParameter("accessToken", session.gameToken ?: "")
            .appendQueryParameter("language", Locale.getDefault().toString())
            .appendQueryParameter("countryCode", session.joinedCountryCode ?: session.countryCode ?: "")
            .build().toString())
    }
}
