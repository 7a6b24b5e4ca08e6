/*
 * Builds one row per terms and keeps the choices in checked, keyed by terms code, so initViews can
 * rebuild the whole layout on a configuration change without losing them. The update lambda
 * recomputes confirm and agree-all after each change. onForeground shows the dialog again only if
 * onBackground hid it.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.contents.CommonWebView

/**
 * The game's undecided terms, each with a check box and a button that shows its page, "agree to
 * all", and confirm, which is enabled once every required terms is checked. Confirming keeps and
 * posts the agreements (TermsOfServiceManager.agree) and dismisses with agreementMap set; back
 * dismisses without it.
 */
internal class MultipleTermsDialog(
    private val activity: Activity,
    private val termsDataList: List<TermsData>
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    /** Each terms code and whether it was checked, once the player confirmed. */
    var agreementMap: Map<String, Boolean>? = null
        /**
         * Only the confirm handler sets it, so null after dismissal means the player left without
         * confirming.
         */
        private set

    /**
     * Duplicate codes share one entry, so their rows write the same value.
     */
    private val checked = HashMap<String, Boolean>()
    private var isInBackground = false

    init {
        // Must precede setContentView in initViews, because a window feature cannot be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
        termsDataList.forEach { checked[it.termsCode] = false }
        initViews()
    }

    private fun initViews() {
        setContentView(R.layout.nm_tos_multiple_terms)
        val list = requireViewById<LinearLayout>(R.id.nm_tos_terms_list)
        val confirm = requireViewById<Button>(R.id.nm_tos_confirm)
        val agreeAll = requireViewById<CheckBox>(R.id.nm_tos_agree_all)
        val checkBoxes = ArrayList<CheckBox>()
        // Checking agree-all sets every row's box. Each row's own listener then records the value
        // and calls update, so agree-all follows the same path as single clicks.
        val agreeAllListener = CompoundButton.OnCheckedChangeListener { _, all -> checkBoxes.forEach { it.isChecked = all } }

        // Example: A required and checked, B optional and unchecked, enables confirm but leaves
        // agree-all unchecked. The agree-all listener is detached while its box is set; otherwise
        // unchecking one row would clear agree-all, and its listener would then uncheck every row.
        val update = {
            confirm.isEnabled = termsDataList.all { !it.isRequired || checked[it.termsCode] == true }
            agreeAll.setOnCheckedChangeListener(null)
            agreeAll.isChecked = termsDataList.all { checked[it.termsCode] == true }
            agreeAll.setOnCheckedChangeListener(agreeAllListener)
        }

        list.removeAllViews()
        termsDataList.forEach { termsData ->
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            val checkBox = CheckBox(context)
            val label = context.getString(if (termsData.isRequired) R.string.nm_tos_required else R.string.nm_tos_optional)
            checkBox.text = "$label ${termsData.termsCode}"
            checkBox.tag = termsData.termsCode
            // Set before the listener is attached, so restoring a choice does not call update.
            checkBox.isChecked = checked[termsData.termsCode] == true
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                checked[termsData.termsCode] = isChecked
                update()
            }
            row.addView(checkBox, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val view = Button(context)
            view.setText(R.string.nm_tos_view)
            view.setOnClickListener { WebView.contents(CommonWebView(termsData.url)).show() }
            row.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            list.addView(row)
            checkBoxes.add(checkBox)
        }

        // Sets confirm and agree-all from the restored choices and attaches the agree-all listener
        // for the first time.
        update()
        confirm.setOnClickListener {
            // A copy, so later clicks change neither the map handed on nor agreementMap.
            val map = HashMap<String, Boolean>(checked)
            TermsOfServiceManager.agree(activity, map)
            agreementMap = map
            dismiss()
        }
    }

    /** The activity came back: the dialog hidden when it stopped is shown again. */
    fun onForeground() {
        if (isInBackground) {
            isInBackground = false
            show()
        }
    }

    /** The activity stopped: the dialog is hidden until it comes back. */
    fun onBackground() {
        if (isShowing) {
            isInBackground = true
            hide()
        }
    }

    /** The layout is made again for the new configuration, with the checks kept. */
    fun onConfigurationChanged(newConfig: Configuration) {
        initViews()
    }
}
