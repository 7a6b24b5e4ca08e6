/*
 * Opens one page of the customer support view through UiView, with the page fixed by the subclass,
 * Home or Guide. The internal constructor keeps other pages out, and showScreen always returns
 * true, so WebView builds no dialog. Both pages share one Global, while WebView.setConfig, keyed
 * by exact class, treats Home and Guide apart.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import com.zalvovan.uiview.OnWebViewEventListener
import net.zalvovan.UiView

/**
 * A page of the customer support screen (UiView.showCustomerSupportView).
 */
abstract class CustomerSupport internal constructor(private val page: UiView.CustomerSupportPage) : Contents() {
    override fun getGlobal(): Global = GLOBAL

    override fun showScreen(activity: Activity, listener: OnWebViewEventListener): Boolean {
        UiView.showCustomerSupportView(page, ScreenListener(listener))
        return true
    }

    class Home : CustomerSupport(UiView.CustomerSupportPage.Home)

    class Guide : CustomerSupport(UiView.CustomerSupportPage.Guide)

    companion object {
        private val GLOBAL: Global = ScreenGlobal(4, "customerSupport")
    }
}
