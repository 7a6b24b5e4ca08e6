package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.os.Build
import android.view.View
import com.zalvovan.uiview.internal.template.BaseCutoutManager

/**
 * The COPPA e-mail page keeps its bottom bar at the screen's edge: only the top and the sides are
 * kept out of the cutout.
 */
internal class CoppaEmailCutoutManager(activity: Activity) : BaseCutoutManager(activity) {
    override fun apply(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            if (cutout != null) {
                v.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, 0)
            }
            insets
        }
    }
}
