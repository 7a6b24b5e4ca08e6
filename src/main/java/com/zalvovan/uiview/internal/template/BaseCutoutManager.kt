/*
 * On Android P and later, pads a view by the display cutout's safe insets whenever window insets
 * are dispatched to it. Earlier versions have no cutout API and are left alone.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.os.Build
import android.view.View

/**
 * Keeps a view's content out of the display cutout: the view is padded by the cutout's safe
 * insets once it is attached (the bottom one only when padBottom).
 */
open class BaseCutoutManager(protected val activity: Activity, private val padBottom: Boolean = true) {

    fun apply(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            if (cutout != null) {
                v.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight,
                    if (padBottom) cutout.safeInsetBottom else 0)
            }
            // The same insets are returned, so the view's children still receive them.
            insets
        }
    }
}
