/*
 * Describes the COPPA e-mail page. CoppaEmailGlobal builds a CoppaEmailController for it, and
 * getViewManager pairs that controller with CoppaEmailViewManager. The reporting client stores the
 * reported status, then calls disableBackButton on the same controller. Until that call the page
 * shows a floating back button over a dimmed screen; its URL comes from TosPage under
 * termsCoppaWebUrl.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosPage
import net.zalvovan.impl.SessionImpl

/**
 * The COPPA e-mail page (GMC2 termsCoppaWebUrl), where a parent's e-mail is given for a young
 * player. The page reports the player's COPPA status (SCHEME://nmwebview/coppa?status=N), which
 * is kept (TosDataManager.getCoppaStatus), and from then on backing out no longer cancels.
 */
internal class CoppaEmailContents : Contents() {
    override fun getGlobal(): Global = CoppaEmailGlobal

    override fun getDefaultConfig(): WebViewConfig {
        return WebViewConfig()
            .useDim(true)
            .useFloatingBackButton(true)
            .addUserAgent("TermsOfService/4.10.1.0.1")
    }

    override fun onLoadUrl(context: Context): URLResult = TosPage.urlResult("termsCoppaWebUrl")

    /**
     * Any other controller gets the plain ViewManager. With CoppaEmailGlobal in use the controller
     * is a CoppaEmailController, so the first branch is the one taken.
     */
    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return if (controller is CoppaEmailController) {
            CoppaEmailViewManager(controller, config)
        } else {
            ViewManager(controller, config)
        }
    }

    /**
     * The status is stored first, for the player id read at report time. The safe cast lets a
     * different controller skip disabling back instead of throwing.
     */
    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient =
        TosPage.reportingClient(controller, PATH_COPPA, "status") { context, status ->
            TosDataManager.setCoppaStatus(context, SessionImpl.getInstance().playerID, status)
            (controller as? CoppaEmailController)?.disableBackButton()
        }

    companion object {
        private const val PATH_COPPA = "coppa"
    }
}

internal object CoppaEmailGlobal : Contents.Global() {
    override val contentsCode: Int = 0

    override val contentsName: String = "coppaEmail"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Tos")

    /**
     * Overridden so the page gets a CoppaEmailController, which both getViewManager and the
     * reporting callback look for.
     */
    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        return CoppaEmailController(activity, dialog, contents, listener, config)
    }
}
