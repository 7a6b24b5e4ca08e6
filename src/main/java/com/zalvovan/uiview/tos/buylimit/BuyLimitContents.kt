/*
 * Describes the buy-limit web page to the WebView framework. BuyLimitGlobal gives the page its
 * name and preference config, and the default config dims the screen behind it. TosPage supplies
 * the URL under termsBuyLimitWebUrl, and the client from TosPage.reportingClient passes each
 * reported level to TosDataManager.
 */
package com.zalvovan.uiview.tos.buylimit

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosPage
import net.zalvovan.impl.SessionImpl

/**
 * The buy-limit page (GMC2 termsBuyLimitWebUrl), where the player's monthly purchase limit is
 * set. The page reports the level chosen (SCHEME://nmwebview/buylimit?level=N), which is kept
 * (TermsOfService.getBuyLimitLevel).
 */
internal class BuyLimitContents : Contents() {
    override fun getGlobal(): Global = BuyLimitGlobal

    override fun getDefaultConfig(): WebViewConfig {
        return WebViewConfig()
            .useDim(true)
            .addUserAgent("TermsOfService/4.10.1.0.1")
    }

    override fun onLoadUrl(context: Context): URLResult = TosPage.urlResult("termsBuyLimitWebUrl")

    /**
     * The player id is read from the session when the page reports, not when it opened, so the
     * level is stored for whoever is signed in at that moment.
     */
    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        TosPage.reportingClient(controller, PATH_BUY_LIMIT, "level") { context, level ->
            TosDataManager.setBuyLimitLevel(context, SessionImpl.getInstance().playerID, level)
        }

    companion object {
        private const val PATH_BUY_LIMIT = "buylimit"
    }
}

internal object BuyLimitGlobal : Contents.Global() {
    override val contentsCode: Int = 0

    override val contentsName: String = "buyLimit"

    /**
     * Same preference name as CoppaEmailGlobal and SingleTermsGlobal.
     */
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")
}
