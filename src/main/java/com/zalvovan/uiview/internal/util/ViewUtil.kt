/*
 * Measures how much of a dialog's window stays visible; WebViewController compares this with the
 * decor view's height to decide whether the keyboard is up.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.graphics.Rect

object ViewUtil {
    /**
     * The height the dialog's window has above the keyboard (its visible display frame).
     */
    fun getAdjustResizeContentHeight(dialog: Dialog): Int {
        val rect = Rect()
        dialog.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        // When the dialog has no window, the rect stays empty and the height is 0.
        return rect.height()
    }
}
