/*
 * Gives one entry point to several terms features, each passed on to its own manager. The game's
 * terms and a single terms go to MultipleTermsManager and SingleTermsManager, the initial push
 * choices and the retry after sign-in to TermsOfServiceManager, and the buy-limit level to
 * TosDataManager. The COPPA and buy-limit views are shown through WebView, whose states are
 * translated into TermsOfServiceState. Of the activity's lifecycle only resume, stop and
 * configuration changes are passed on, and only to MultipleTermsManager.
 */
package com.zalvovan.uiview

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.zalvovan.core.ActivityManager
import com.zalvovan.plugin.IRequest
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.buylimit.BuyLimitContents
import com.zalvovan.uiview.tos.coppa.CoppaEmailContents
import com.zalvovan.uiview.tos.terms.MultipleTermsManager
import com.zalvovan.uiview.tos.terms.SingleTermsManager
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager
import net.zalvovan.impl.SessionImpl

/**
 * The terms of service: the game's terms (show(listener)), one terms by code, the COPPA e-mail
 * and buy-limit views, the push settings the player chose with the terms, and the buy-limit
 * level. The session tells it of the activity's lifecycle and of sign-in (res/xml/nmplugin.xml):
 * after sign-in the agreements the server has not confirmed are posted again.
 */
object TermsOfService : IRequest {
    /**
     * Values for the view argument of show(view, listener); any other value fails before anything
     * is shown.
     */
    const val COPPA = 1
    const val BUY_LIMIT = 2

    interface GetBuyLimitLevelListener {
        fun onGetBuyLimitLevel(buyLimitLevel: Int)
    }

    @JvmStatic
    fun getInstance(): TermsOfService = this

    @JvmStatic
    fun show(listener: TermsListener?) {
        MultipleTermsManager.show(listener)
    }

    @JvmStatic
    fun show(termsCode: String?, listener: TermsListener?) {
        SingleTermsManager.show(termsCode, listener)
    }

    /** The COPPA e-mail view or the buy-limit view. */
    @JvmStatic
    fun show(view: Int, listener: TermsOfServiceEventListener?) {
        val contents = when (view) {
            COPPA -> CoppaEmailContents()
            BUY_LIMIT -> BuyLimitContents()
            else -> {
                // Reported synchronously on the caller's thread, and nothing is opened.
                listener?.onEvent(TermsOfServiceState.FAILED)
                return
            }
        }
        // Only the state passes through: each WebViewResult is dropped and REWARDED is ignored.
        WebView.contents(contents).listener(object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                when (state) {
                    WebViewState.OPENED -> listener?.onEvent(TermsOfServiceState.OPENED)
                    WebViewState.CLOSED -> listener?.onEvent(TermsOfServiceState.CLOSED)
                    WebViewState.FAILED -> listener?.onEvent(TermsOfServiceState.FAILED)
                    else -> Unit
                }
            }
        }).show()
    }

    /** The notice, game and night push settings the player chose; null leaves one as it is. */
    @JvmStatic
    fun setInitialPushAllow(isAllowNoticePush: Boolean?, isAllowGamePush: Boolean?, isAllowNightPush: Boolean?) {
        TermsOfServiceManager.setInitialPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
    }

    /** The signed-in player's buy-limit level (0 until the buy-limit view set one), on the main thread. */
    @JvmStatic
    fun getBuyLimitLevel(listener: GetBuyLimitLevelListener) {
        val context = ActivityManager.getInstance().applicationContext
        // Without an application context the level is 0 and storage is not read; otherwise it is
        // looked up under the current session's player id.
        val level = if (context == null) 0 else TosDataManager.getBuyLimitLevel(context, SessionImpl.getInstance().playerID)
        // Posted even when the caller is already on the main thread, so the listener always runs
        // after this method returns.
        Handler(Looper.getMainLooper()).post { listener.onGetBuyLimitLevel(level) }
    }

    override fun onSignedSession() {
        // Skipped when no application context is known yet.
        ActivityManager.getInstance().applicationContext?.let { TermsOfServiceManager.retryPostAgreementList(it) }
    }

    override fun onResume() {
        MultipleTermsManager.onResume()
    }

    override fun onStop() {
        MultipleTermsManager.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        MultipleTermsManager.onConfigurationChanged(newConfig)
    }
}
