/*
 * Describes web content that loads one terms document from its TermsData url. It uses a dimmed
 * background, an added user agent, hardware acceleration switched off and SingleTermsGlobal as its
 * global.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager

internal class SingleTermsContents(val termsData: TermsData) : Contents() {

    override fun getHardwareAcceleration(): Boolean {
        return false
    }

    /**
     * The config is built once per instance, and getDefaultConfig returns that same object on
     * every call.
     */
    private val defaultConfig =
        WebViewConfig()
            .useDim(true)
            .addUserAgent("TermsOfService/4.10.1.0.1")

    override fun getDefaultConfig(): WebViewConfig {
        return defaultConfig
    }

    override fun getGlobal(): Global {
        return SingleTermsGlobal
    }

    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(termsData.url, null)
    }

    override fun getViewManager(
        controller: WebViewController,
        config: WebViewConfig.Value
    ): BaseViewManager {
        // A SingleTermsController gets the terms-specific view manager; any other controller gets
        // the generic ViewManager.
        return if (controller is SingleTermsController) {
            SingleTermsViewManager(controller, config)
        } else {
            ViewManager(controller, config)
        }
    }

    companion object {
        private val TAG = SingleTermsContents::class.java.name
    }
}
