/*
 * Loads any given URL in WebView's own dialog. Every instance shares one Global, and an empty URL
 * makes WebView fail with -6501100.
 */
package com.zalvovan.uiview.contents

import android.content.Context

/**
 * Any page, by its URL, in WebView's own view.
 */
class CommonWebView(private val url: String) : Contents() {
    override fun getGlobal(): Global = GLOBAL

    override fun onLoadUrl(context: Context): URLResult = URLResult(url, null)

    companion object {
        private val GLOBAL: Global = ScreenGlobal(0, "common")
    }
}
