/*
 * Shows the official forum on ForumWebView's own screen rather than in WebView's dialog. Official
 * first asks ForumGuild for the cafe id, then opens the forum base URL joined to that id by a
 * slash. closeScreen closes the ForumWebView instance, which is what WebView.close reaches for
 * these contents.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import com.zalvovan.ForumGuild
import com.zalvovan.forum.Impl.ConfigurationImpl
import com.zalvovan.forum.view.ForumWebView
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

/**
 * The game's forum, on the forum's screen (ForumWebView).
 */
abstract class Forum internal constructor() : Contents() {
    override fun getGlobal(): Global = GLOBAL

    override fun closeScreen() {
        ForumWebView.getInstance().close()
    }

    /** The game's official forum: its cafe, as the forum server names it. */
    class Official : Forum() {
        override fun showScreen(activity: Activity, listener: OnWebViewEventListener): Boolean {
            // showScreen returns true at once, so WebView treats the screen as taken even before
            // the cafe id arrives; the outcome reaches the listener from this callback.
            ForumGuild.officialCafeId { result, cafeId ->
                if (result.isSuccess) {
                    // Base URL "X" and cafe id 42 give "X/42".
                    ForumWebView.show(ConfigurationImpl.getInstance().forumWebViewURL + "/" + cafeId,
                        ForumWebView.TYPE_OFFICIAL, ScreenListener(listener))
                } else {
                    // Sent straight to the listener without ScreenListener, carrying ForumGuild's
                    // code and message; WebView's wrapper still clears its current contents.
                    listener.onEvent(WebViewState.FAILED, WebViewResult(result.code, result.message))
                }
            }
            return true
        }
    }

    companion object {
        private val GLOBAL: Global = ScreenGlobal(5, "forum")
    }
}
