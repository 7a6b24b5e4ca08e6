/*
 * Shows one dialog that lists several terms and reports the outcome to a TermsListener. show
 * checks for an activity, an open dialog and a pending call. It then runs showImmediately at once,
 * or queues it on the session until initialization ends. showImmediately loads the terms through
 * the inherited getTermsData, which calls back into the overrides below for local storage, the
 * network request, and the agreement and migration checks. The open dialog is held only through a
 * weak reference, and the dismiss listener clears it so a later show can run.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.content.res.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import net.zalvovan.impl.SessionImpl
import net.zalvovan.impl.SessionImpl.SessionStatus
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsOfServiceResultCode
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

internal object MultipleTermsManager : TermsOfServiceManager(), TermsCommand {

    internal val TAG = javaClass.name
    private const val API_CODE = -1000

    /**
     * The reference is weak so the manager does not keep a dismissed dialog or its activity alive.
     * It is set just before the dialog is shown and cleared on dismiss.
     */
    internal var multipleTermsDialogRef: WeakReference<MultipleTermsDialog?>? = null
    internal val multipleTermsDialog: MultipleTermsDialog?
        get() = multipleTermsDialogRef?.get()

    /**
     * This is true from the moment a show is queued behind session initialization until the queued
     * runnable starts. A second show in that window fails with
     * RESULT_FAILED_TERMS_API_ALREADY_CALLED.
     */
    private var isWaitingGMC2Loaded = false

    @Suppress("SameReturnValue")
    override fun getApiCode(): Int {
        return API_CODE
    }

    /**
     * The change is forwarded only while the dialog is on screen; a hidden or collected dialog is
     * left alone.
     */
    @JvmStatic
    fun onConfigurationChanged(newConfig: Configuration) {
        multipleTermsDialog?.takeIf { it.isShowing }
            ?.onConfigurationChanged(newConfig)
    }

    @JvmStatic
    fun onResume() {
        multipleTermsDialog?.onForeground()
    }

    @JvmStatic
    fun onStop() {
        multipleTermsDialog?.onBackground()
    }

    @JvmStatic
    fun show(listener: TermsListener?) {
        // With no current activity there is nothing to attach a dialog to, so the call fails at
        // once.
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            onFailed(listener, TermsOfServiceResultCode.RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            return
        }

        if (multipleTermsDialog?.isShowing == true) {
            onFailed(listener, TermsResultCode.RESULT_FAILED_TERMS_ALREADY_SHOWING, 'w')
            return
        }

        if (isWaitingGMC2Loaded) {
            onFailed(listener, TermsResultCode.RESULT_FAILED_TERMS_API_ALREADY_CALLED, 'd')
            return
        }

        val s = SessionImpl.getInstance()
        // While the session is NONE or INITIALIZING, the show is deferred onto the session queue;
        // any other status shows right away.
        when (val status = s.status) {
            SessionStatus.NONE, SessionStatus.INITIALIZING -> {
                Log.d(TAG, "session not initialized. waiting...")
                isWaitingGMC2Loaded = true
                val reserved = Runnable {
                    Log.d(TAG, "reserved show start")
                    isWaitingGMC2Loaded = false
                    showImmediately(activity, listener)
                }
                s.queue.add(reserved)
                // Initialization is started only from NONE. When the session is already
                // INITIALIZING, the queued runnable waits for that run.
                if (status == SessionStatus.NONE) {
                    s.initialize()
                }
                return
            }

            else -> showImmediately(activity, listener)
        }
    }

    private fun showImmediately(activity: Activity, listener: TermsListener?) {
        // This is also reached from the queued runnable. A session that is still below INITIALIZED
        // after the wait is reported as a GMC2 failure on the UI thread.
        if (SessionImpl.getInstance().status < SessionStatus.INITIALIZED) {
            activity.runOnUiThread {
                onFailed(listener, TermsOfServiceResultCode.RESULT_FAILED_GMC2_FAILED, 'e')
            }
            return
        }

        val getTermsDataListCallback: GetTermsDataListCallback =
            { termsResult: Pair<Int, String>, termsDataList ->
                when {
                    // The branches are checked in order. Codes above the success code are passed
                    // on as closed, and any other non-success code as a failure. Only a success
                    // reaches the finishing-activity, duplicate-dialog and null-list checks.
                    termsResult.first > TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.first -> {
                        onClosed(
                            listener,
                            termsResult,
                            null,
                            'i'
                        )
                    }

                    termsResult.first != TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.first -> {
                        onFailed(
                            listener,
                            termsResult,
                            'e'
                        )
                    }

                    activity.isFinishing -> {
                        onFailed(
                            listener,
                            TermsOfServiceResultCode.RESULT_FAILED_ACTIVITY_FINISHING,
                            'w'
                        )
                    }

                    // This is checked again because another dialog may have opened while the terms
                    // data was being fetched.
                    multipleTermsDialog?.isShowing == true -> {
                        onFailed(
                            listener,
                            TermsResultCode.RESULT_FAILED_TERMS_ALREADY_SHOWING,
                            'w'
                        )
                    }

                    termsDataList == null -> {
                        Log.e(TAG, "getTermsData succeed but termsDataList is null")
                        onFailed(
                            listener,
                            TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR,
                            'e'
                        )
                    }

                    else -> {
                        val dialog = MultipleTermsDialog(activity, termsDataList)
                        // On dismiss, a non-null agreementMap is reported as a successful close
                        // with that map, and null is reported as a cancel.
                        dialog.setOnDismissListener {
                            if (dialog.agreementMap != null) {
                                onClosed(listener, TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS, dialog.agreementMap, 'd')
                            } else {
                                onFailed(listener, TermsResultCode.RESULT_FAILED_TERMS_CANCELED, 'd')
                            }
                            // Clearing the reference lets the next show pass the already-showing
                            // check.
                            multipleTermsDialogRef?.clear()
                            multipleTermsDialogRef = null
                        }
                        // The reference is stored before show, so a show call made while the
                        // dialog is displayed is rejected as already showing.
                        multipleTermsDialogRef = WeakReference(dialog)
                        dialog.show()
                        listener?.onOpened()
                    }
                }
            }

        getTermsData(activity, this, getTermsDataListCallback)
    }

    override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
        return dataManager.multipleTerms
    }

    override fun saveLocalTermsDataList(
        dataManager: TermsDataManager,
        termsDataList: List<TermsData>
    ) {
        dataManager.multipleTerms = termsDataList
    }

    override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
        return dataManager.hasTermsData()
    }

    override fun requestTermsDataList(onRequestTermsDataList: RequestTermsDataListCallback) {
        TermsNetwork.requestMultipleTerms(onRequestTermsDataList)
    }

    override fun isAlreadyAgreed(
        termsDataList: List<TermsData>,
        agreementMap: Map<String, Boolean>
    ): Boolean {
        // A term without a recorded decision counts as not agreed
        return termsDataList.all {
            val agreed = agreementMap[it.termsCode]
            // Optional terms need any recorded answer, and required terms need true. For example,
            // a required term mapped to false makes the result false.
            agreed != null && (!it.isRequired || agreed)
        }
    }

    /**
     * Returns the legacy agreement flag only for migration countries; elsewhere migration is never
     * required.
     */
    override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
        return if (isMigrationCountry()) {
            val isAgreed = dataManager.isLegacyTermsAgreed
            Log.d(TAG, "legacyTermsAgreed : $isAgreed")
            isAgreed
        } else {
            false
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun isMigrationCountry(): Boolean {
        // An empty or missing setting falls back to "KR,JP", and "ALL" in any letter case matches
        // every country.
        val termsMigrationCountryUrl = SessionImpl.getInstance().getUrl("termsMigrationCountry")
        Log.d(TAG, "termsMigrationCountry : $termsMigrationCountryUrl")
        val termsMigrationCountry =
            termsMigrationCountryUrl.takeIf { !it.isNullOrEmpty() } ?: "KR,JP"
        if (termsMigrationCountry.equals("ALL", true)) {
            return true
        }

        val session = SessionImpl.getInstance()
        // The joined country code is preferred. Without it, the session country code is used, or
        // an empty string.
        val countryCode = session.joinedCountryCode
            ?: session.countryCode.orEmpty()
        // Entries are trimmed and compared ignoring case, so "KR, jp" matches a country code of
        // "JP".
        termsMigrationCountry.split(",").forEach {
            if (it.trim().equals(countryCode, true)) {
                Log.d(TAG, "$countryCode is migration country")
                return true
            }
        }
        Log.d(TAG, "$countryCode is not migration country")
        return false
    }

    override fun removeLegacyPreferences(dataManager: TermsDataManager) {
        dataManager.removeLegacyTermsAgreement()
    }

    /**
     * Each term maps to its own isRequired value, so required terms are recorded as agreed and
     * optional ones as declined. For example, required A and optional B give {A=true, B=false}.
     */
    override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
        val map = HashMap<String, Boolean>()
        termsDataList.forEach {
            map[it.termsCode] = it.isRequired
        }
        return map
    }

    override fun getUndecidedTermsDataList(
        termsDataList: List<TermsData>,
        agreementMap: Map<String, Boolean>
    ): List<TermsData> {
        // A term counts as undecided when it has no entry, or when it is required and its entry is
        // false. Optional terms with any entry are left out.
        return termsDataList.filter {
            (!agreementMap.containsKey(it.termsCode)) || (it.isRequired && !agreementMap[it.termsCode]!!)
        }
    }
}
