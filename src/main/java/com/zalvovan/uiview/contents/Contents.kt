/*
 * Base type of everything WebView can show. WebView first calls showScreen; a contents that
 * returns true handles its own screen and reporting, and is closed through closeScreen. Otherwise
 * WebView reads getGlobal, getDefaultConfig, onLoadUrl and getHardwareAcceleration, then asks the
 * Global for a controller. It stores that controller in controller, which closeThisWebView and
 * WebView's lifecycle calls then use.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * What WebView shows. A contents either names a page (onLoadUrl) that WebView's own view loads,
 * or joins a screen the program already has (showScreen).
 */
abstract class Contents {

    /** The controller of this contents while WebView's own view shows it. */
    @Volatile
    internal var controller: WebViewController? = null

    abstract fun getGlobal(): Global

    /**
     * A fresh empty config, so every field takes WebViewConfig's default unless setConfig supplies
     * one.
     */
    open fun getDefaultConfig(): WebViewConfig = WebViewConfig()

    /**
     * Passed to WebViewDialog when WebView builds it.
     */
    open fun getHardwareAcceleration(): Boolean = true

    /**
     * The page to load, or the result to fail with. The contents that join a screen of their own
     * load none.
     */
    open fun onLoadUrl(context: Context): URLResult = URLResult(null, null)

    open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ViewManager(controller, config)
    }

    open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return NMWebViewClient(controller)
    }

    /** Closes the view that shows this contents, reporting CLOSED. */
    fun closeThisWebView() {
        // Does nothing for a contents shown on its own screen, since its controller stays null.
        controller?.close()
    }

    /**
     * Contents that join a screen the program already has show it here, report to the listener,
     * and return true.
     */
    internal open fun showScreen(activity: Activity, listener: OnWebViewEventListener): Boolean = false

    /** Closes that screen (WebView.close). */
    internal open fun closeScreen() {}

    /**
     * WebView checks result first, so a non-null result fails even when url is set.
     */
    class URLResult(val url: String?, val result: WebViewResult?) {
        constructor(url: String) : this(url, null)
        constructor(result: WebViewResult) : this(null, result)
    }

    /**
     * What all contents of a kind share: their code and name, where their preferences are kept,
     * and the controller of their view.
     */
    abstract class Global {
        abstract val contentsCode: Int
        abstract val contentsName: String
        abstract val preferenceConfig: WebViewPreference.Config

        /**
         * WebView calls this after building the dialog and stores the returned controller in both
         * the dialog and the contents; an override lets a kind supply its own controller.
         */
        open fun getWebViewController(
            activity: Activity,
            dialog: Dialog,
            contents: Contents,
            listener: OnWebViewEventListener,
            config: WebViewConfig.Value
        ): WebViewController {
            return WebViewController(activity, dialog, contents, listener, config)
        }
    }
}
