/*
 * Opens the promotion screen for a location and reports its callbacks through ScreenListener.
 * Main, Event and Etc each fix one location, and all of them share one ScreenGlobal.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import com.zalvovan.uiview.OnWebViewEventListener
import net.zalvovan.UiView
import net.zalvovan.popup.impl.PopupImpl

/**
 * The promotions of a location, on the promotion screen (UiView.showPromotionView).
 */
open class Promotion(private val location: Int) : Contents() {
    override fun getGlobal(): Global = GLOBAL

    override fun showScreen(activity: Activity, listener: OnWebViewEventListener): Boolean {
        UiView.showPromotionView(location, ScreenListener(listener))
        return true
    }

    override fun closeScreen() {
        // Closing dismisses the popup's web view dialog if one exists; when none is shown, nothing
        // happens.
        PopupImpl.getInstance().webViewDialog?.dismiss()
    }

    class Main : Promotion(UiView.LOC_PROMOTION_MAIN)

    class Event : Promotion(UiView.LOC_PROMOTION_EVENT)

    class Etc : Promotion(UiView.LOC_PROMOTION_ETC)

    companion object {
        private val GLOBAL: Global = ScreenGlobal(2, "promotion")
    }
}
