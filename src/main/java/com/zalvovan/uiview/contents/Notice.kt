/*
 * Opens the notice screen for one location and turns that screen's callbacks into WebView events
 * through ScreenListener. Every Notice shares one ScreenGlobal, so they all share its code, name
 * and preference file.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import com.zalvovan.uiview.OnWebViewEventListener
import net.zalvovan.UiView

/**
 * The notices of a location, on the notice screen (UiView.showNoticeView).
 */
abstract class Notice internal constructor(private val location: Int) : Contents() {
    override fun getGlobal(): Global = GLOBAL

    override fun showScreen(activity: Activity, listener: OnWebViewEventListener): Boolean {
        UiView.showNoticeView(location, ScreenListener(listener))
        return true
    }

    /** The notices shown when the game starts. */
    class Intro : Notice(UiView.LOC_NOTICE_INTRO)

    companion object {
        private val GLOBAL: Global = ScreenGlobal(1, "notice")
    }
}
