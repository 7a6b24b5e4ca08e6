/*
 * Swaps the default layout for nm_tos_single_terms and connects its agree button to
 * SingleTermsController.agree.
 */
package com.zalvovan.uiview.tos.terms

import android.view.View
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager

/**
 * The page of one terms (layout nm_tos_single_terms): WebView's own views with an agree button
 * under the page.
 */
internal class SingleTermsViewManager(
    private val singleTermsController: SingleTermsController,
    config: WebViewConfig.Value
) : ViewManager(singleTermsController, config) {

    override fun inflate(): View {
        return inflate(R.layout.nm_tos_single_terms)
    }

    override fun initCustomViews(customViews: Map<String, View>?) {
        // Base views are set up first. Because the lookup is nullable, a layout without the agree
        // button simply gets no handler.
        super.initCustomViews(customViews)
        findViewById<View>(R.id.nm_tos_single_agree)?.setOnClickListener { singleTermsController.agree() }
    }

    override fun onOrientationChanged(orientation: Int) {
        // Rotation inflates the same layout again.
        reinflate(R.layout.nm_tos_single_terms)
    }
}
