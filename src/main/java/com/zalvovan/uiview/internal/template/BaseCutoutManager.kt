package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.os.Build
import android.view.View

/**
 * Keeps a view's content out of the display cutout: the view is padded by the cutout's safe
 * insets once it is attached.
 */
open class BaseCutoutManager(protected val activity: Activity) {

    open fun apply(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            if (cutout != null) {
                v.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
            }
            insets
        }
    }
}
