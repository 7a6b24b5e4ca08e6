package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import com.zalvovan.uiview.internal.template.BaseCutoutManager

/**
 * The COPPA e-mail page keeps its bottom bar at the screen's edge: only the top and the sides are
 * kept out of the cutout.
 */
internal class CoppaEmailCutoutManager(activity: Activity) : BaseCutoutManager(activity, padBottom = false)
