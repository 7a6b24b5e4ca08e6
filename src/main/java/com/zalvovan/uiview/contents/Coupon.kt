/*
 * Shows the coupon view through UiView, with the listener wrapped in ScreenListener. showScreen
 * always returns true, so WebView never loads a page or builds a dialog for it.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import com.zalvovan.uiview.OnWebViewEventListener
import net.zalvovan.UiView

/**
 * The coupon screen (UiView.showCouponView).
 */
class Coupon : Contents() {
    override fun getGlobal(): Global = GLOBAL

    override fun showScreen(activity: Activity, listener: OnWebViewEventListener): Boolean {
        UiView.showCouponView(ScreenListener(listener))
        return true
    }

    companion object {
        private val GLOBAL: Global = ScreenGlobal(3, "coupon")
    }
}
