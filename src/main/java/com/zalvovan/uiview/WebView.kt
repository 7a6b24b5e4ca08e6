/*
 * Shows a Contents, always on the main thread, either on a screen the contents joins or in
 * WebView's own dialog. show first checks the activity and whether a dialog view is already open,
 * then lets the contents take its own screen. Only if the contents declines does it merge the
 * configs, honour "not show today", ask the contents for its URL and build the dialog and
 * controller. The current contents is the shared state: lifecycle calls and close reach it, and
 * the wrapping listener clears it on CLOSED or FAILED.
 */
package com.zalvovan.uiview

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.plugin.IRequest
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * Shows contents: WebView.contents(contents).listener(listener).show(). A contents that joins a
 * screen the program has shows that screen; any other is shown in WebView's own view, one at a
 * time, in a dialog over the session's activity. The listener hears OPENED, CLOSED, FAILED and
 * REWARDED. The session tells it of the activity's lifecycle (res/xml/nmplugin.xml).
 */
object WebView : IRequest {
    private const val TAG = "WebView"

    /**
     * Configs are keyed by exact contents class and guarded by their own lock, since setConfig may
     * run on any thread while show reads on the main thread; a config set for CustomerSupport does
     * not reach CustomerSupport.Home.
     */
    private val configs = HashMap<Class<*>, WebViewConfig>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The contents shown now, by either way. */
    @Volatile
    private var current: Contents? = null

    @JvmStatic
    fun getInstance(): WebView = this

    @JvmStatic
    fun contents(contents: Contents): Builder = Builder(contents)

    /** The config of every contents of that class, over the contents' own default config. */
    @JvmStatic
    fun setConfig(contentsClass: Class<*>, config: WebViewConfig) {
        synchronized(configs) {
            configs[contentsClass] = config
        }
    }

    /** Closes what is shown now. */
    @JvmStatic
    fun close() {
        // Runs on the main thread, like show, so it sees the current contents in the same order in
        // which show sets it.
        runOnMain {
            val contents = current ?: return@runOnMain
            val controller = contents.controller
            if (controller != null) {
                controller.close()
            } else {
                // A contents with no controller was shown on its own screen, so that screen is
                // asked to close.
                contents.closeScreen()
            }
        }
    }

    class Builder internal constructor(private val contents: Contents) {
        private var listener: OnWebViewEventListener? = null

        fun listener(listener: OnWebViewEventListener?): Builder {
            this.listener = listener
            return this
        }

        fun show() {
            // Called on the main thread, show runs at once, so the listener can hear its first
            // event before show() returns; from other threads the call is posted.
            runOnMain { WebView.show(contents, listener) }
        }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private fun show(contents: Contents, eventListener: OnWebViewEventListener?) {
        Log.d(TAG, "show : ${contents.javaClass.name}")
        val listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.d(TAG, "${contents.javaClass.simpleName} $state $result")
                // Compared by identity, so a late CLOSED from an earlier contents cannot clear a
                // newer one; OPENED and REWARDED leave it set.
                if ((state == WebViewState.CLOSED || state == WebViewState.FAILED) && current === contents) {
                    current = null
                }
                eventListener?.onEvent(state, result)
            }
        }

        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            // Code -6500900, reported before anything is marked current.
            listener.onEvent(WebViewState.FAILED, WebViewResult.create(WebViewResult.KIND_NO_ACTIVITY, 0))
            return
        }
        if (activity.isFinishing) {
            listener.onEvent(WebViewState.FAILED, WebViewResult.create(WebViewResult.KIND_ACTIVITY_FINISHING, 0))
            return
        }
        // Only a dialog view blocks here; a contents shown on its own screen has no controller, so
        // a new show replaces it as current.
        if (current?.controller != null) {
            listener.onEvent(WebViewState.FAILED, WebViewResult.create(WebViewResult.KIND_ALREADY_SHOWING, 0))
            return
        }

        // Marked current before showScreen, so a close(), or a CLOSED or FAILED reported during
        // showScreen, already finds it.
        current = contents
        if (contents.showScreen(activity, listener)) {
            return
        }
        // The contents declined a screen of its own; it becomes current again only once its dialog
        // exists.
        current = null

        val global = contents.getGlobal()
        val defaultConfig = contents.getDefaultConfig()
        // A registered config, if any, wins over the contents' default and is fixed into a Value
        // here; later setConfig calls do not change a view already shown.
        val config = (synchronized(configs) { configs[contents.javaClass] }?.over(defaultConfig) ?: defaultConfig).toValue()
        if (config.useNotShowToday && WebViewPreference(activity, global.preferenceConfig).isNotShowToday(global.contentsName)) {
            Log.i(TAG, "Not Show Today : ${global.contentsName}")
            // Reported as CLOSED with code 0, not as a failure, and no page is loaded.
            listener.onEvent(WebViewState.CLOSED, WebViewResult(0, "Not show today"))
            return
        }

        val urlResult = contents.onLoadUrl(activity)
        val url = urlResult.url
        // A result from the contents fails even when a URL came with it; no result with a null or
        // empty URL gives -6501100.
        if (urlResult.result != null || url.isNullOrEmpty()) {
            listener.onEvent(WebViewState.FAILED, urlResult.result ?: WebViewResult.create(WebViewResult.KIND_PAGE_ERROR, 0))
            return
        }

        val dialog = WebViewDialog(activity, contents.getHardwareAcceleration(), config.useDim)
        val controller = global.getWebViewController(activity, dialog, contents, listener, config)
        // Both links are set before current and before open, so the dialog and close() reach the
        // controller from its first event.
        dialog.controller = controller
        contents.controller = controller
        // Set before open, so a CLOSED or FAILED that the controller reports during open clears it
        // again.
        current = contents
        controller.open(url)
    }

    override fun onResume() {
        current?.controller?.onResume()
    }

    override fun onPause() {
        current?.controller?.onPause()
    }

    override fun onDestroy() {
        // Only a dialog view is closed here; a contents on its own screen is left as it is.
        current?.controller?.close()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        current?.controller?.onConfigurationChanged(newConfig)
    }
}
