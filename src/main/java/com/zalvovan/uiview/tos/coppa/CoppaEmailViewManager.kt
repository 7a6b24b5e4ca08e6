/*
 * Builds the email screen from a layout and inserts a lazily created web view at index 0 of the
 * main container. It also exposes a floating back button to the controller under the "backButton"
 * key. The button's visibility depends on a config flag and a disable flag that survives later
 * initialisation. With the keyboard open in landscape, the title bar and bottom area are hidden
 * and the web view is resized. An orientation change reinflates the layout.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class CoppaEmailViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value
) :
    ViewManager(controller, config) {

    /**
     * Lazy returns the same instance on every getWebView call, so one web view can move between
     * inflated layouts.
     */
    private val webViewLazy: Lazy<NMWebView> = lazy { NMWebView(activity) }
    private val cutoutManagerLazy: Lazy<CoppaEmailCutoutManager> =
        lazy { CoppaEmailCutoutManager(activity) }

    override fun inflate(): View {
        return inflate(R.layout.nm_tos_cpp_email)
    }

    override fun getTitleBar(): ViewGroup? {
        return findViewById(R.id.nm_tos_cpp_email_top)
    }

    override fun getWebView(): WebView? {
        return webViewLazy.value
    }

    /**
     * Found by id on each call, so it returns null if the current layout has no such view.
     */
    fun getBackButton(): Button? {
        return findViewById(R.id.nm_tos_floating_back)
    }

    override fun getCustomViews(): Map<String, View?> {
        // The key must match the one CoppaEmailController reads when choosing how to close.
        return hashMapOf("backButton" to getBackButton())
    }

    private fun getBottom(): View? {
        return findViewById(R.id.nm_tos_cpp_email_bottom)
    }

    override fun getErrorLayout(): ViewGroup? {
        return findViewById(R.id.nm_tos_cpp_error_layout)
    }

    override fun initTitleBar(
        titleBar: ViewGroup?,
        titleText: TextView?,
        titleUnderline: View?
    ) {
        super.initTitleBar(titleBar, titleText, titleUnderline)
        findViewById<TextView>(R.id.nm_tos_cpp_title)
            ?.setText(localeContext.getString(R.string.nm_tos_age_1))
    }

    override fun initWebView(view: WebView?) {
        super.initWebView(view)

        // The web view is detached from any earlier parent before it is added, because addView
        // throws IllegalStateException for a child that already has a parent.
        view?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        (view?.parent as? ViewGroup)?.removeView(view)
        // Index 0 draws the web view first, so later siblings in the container overlap it.
        findViewById<ViewGroup>(R.id.nm_tos_cpp_main)?.addView(view, 0)
    }

    /**
     * Once set to true it is never reset, so later initCustomViews calls keep the button hidden.
     */
    private var isBackButtonDisabled = false
    override fun initCustomViews(customViews: Map<String, View>?) {
        super.initCustomViews(customViews)

        // With useFloatingBackButton true and the flag false the button is VISIBLE; if either
        // condition fails it is GONE.
        getBackButton()?.visibility =
            if (config.useFloatingBackButton && !isBackButtonDisabled) View.VISIBLE else View.GONE
        getBackButton()?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // A click goes through the controller, which sees the button visible and closes
                // with an explicit result.
                controller.onBackPressed()
            }
        })
    }

    fun disableBackButton() {
        // The flag is set first, so later re-initialisation cannot show the button again.
        isBackButtonDisabled = true
        getBackButton()?.visibility = View.GONE
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        // Only landscape with the keyboard showing hides the title bar and bottom area. Every
        // other case restores them and sets the web view height back to MATCH_PARENT.
        if (isKeyboardShowing && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleBar?.visibility = View.GONE
            getBottom()?.visibility = View.GONE
            webView?.layoutParams = webView?.layoutParams?.apply {
                // The height comes from ViewUtil, computed from the controller's dialog.
                height = ViewUtil.getAdjustResizeContentHeight(controller.dialog)
            }
        } else {
            titleBar?.visibility = View.VISIBLE
            getBottom()?.visibility = View.VISIBLE
            webView?.layoutParams = webView?.layoutParams?.apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // The orientation argument is ignored; the same layout is always reinflated.
        reinflate(R.layout.nm_tos_cpp_email)
    }

    override fun getCutoutManager(): BaseCutoutManager? {
        return cutoutManagerLazy.value
    }
}
