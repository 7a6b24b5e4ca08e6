/*
 * Builds the full-window translucent dialog that a WebViewController shows its page in: no title,
 * a transparent background, optional dimming and hardware acceleration, and back presses handed to
 * the controller set on it.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager

/**
 * The dialog of WebView's own view: translucent, dimmed behind when the config asks, back handed
 * to the controller.
 */
internal class WebViewDialog(activity: Activity, hardwareAcceleration: Boolean, useDim: Boolean) :
    Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    var controller: WebViewController? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (useDim) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // On the scale from 0 (no dimming) to 1 (black), the screen behind is dimmed by
                // 0.7; this has effect only because FLAG_DIM_BEHIND is set just above.
                window.setDimAmount(0.7f)
            }
            if (hardwareAcceleration) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is not passed to super, so the dialog never dismisses itself on back; with no
        // controller set, back does nothing.
        controller?.onBackPressed()
    }
}
