/*
 * WebView clears its current contents on CLOSED and FAILED only; OPENED and REWARDED leave it
 * shown.
 */
package com.zalvovan.uiview

/**
 * What happened to a view that WebView shows.
 */
enum class WebViewState {
    OPENED,
    CLOSED,
    FAILED,
    REWARDED
}
