/*
 * Strategy for where terms come from and how agreements select them; GetTermsCommand implements it
 * for one terms by code. Requests answer asynchronously with a mutable list the caller may filter
 * in place.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result

/** The terms to show, or why none are shown (a close code above 0, a failure below). */
typealias GetTermsDataListCallback = (Pair<Int, String>, List<TermsData>?) -> Unit

/** The server's terms, as a list that can be filtered in place. */
typealias RequestTermsDataListCallback = (Result, TermsNetwork.TermsResult<MutableList<TermsData>>) -> Unit

/**
 * What differs between the terms flows (all the game's terms, or one by code): where the terms
 * come from and are kept, and how agreements decide what is shown.
 */
internal interface TermsCommand {
    fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData>

    fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>)

    fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean

    fun requestTermsDataList(onRequestTermsDataList: RequestTermsDataListCallback)

    fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean

    /**
     * This hook and removeLegacyPreferences take the TermsDataManager that holds the legacy
     * agreement. GetTermsCommand answers false here and removes nothing.
     */
    fun isRequiredMigration(dataManager: TermsDataManager): Boolean

    fun removeLegacyPreferences(dataManager: TermsDataManager)

    fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean>

    /**
     * Unlike isAlreadyAgreed, this returns the terms themselves; in GetTermsCommand they are those
     * not mapped to true.
     */
    fun getUndecidedTermsDataList(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): List<TermsData>
}
