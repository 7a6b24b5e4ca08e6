/*
 * Single-terms flow: the local hooks store and return nothing, so the terms always come from
 * TermsNetwork.requestSingleTerms as a list of zero or one. Agreement is judged only from the map
 * passed in.
 */
package com.zalvovan.uiview.tos.terms

/**
 * One terms by its code: always asked of the server (nothing kept locally, no migration), shown
 * until it is agreed.
 */
internal class GetTermsCommand(private val termsCode: String) : TermsCommand {

    override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> = emptyList()

    override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
    }

    override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean = false

    override fun requestTermsDataList(onRequestTermsDataList: RequestTermsDataListCallback) {
        TermsNetwork.requestSingleTerms(termsCode, onRequestTermsDataList)
    }

    /**
     * An empty list counts as agreed, and a code missing from the map counts as not agreed.
     */
    override fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean {
        return termsDataList.all { agreementMap[it.termsCode] == true }
    }

    override fun isRequiredMigration(dataManager: TermsDataManager): Boolean = false

    override fun removeLegacyPreferences(dataManager: TermsDataManager) {
    }

    /**
     * Required terms give true and optional ones false.
     */
    override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
        return termsDataList.associate { it.termsCode to it.isRequired }
    }

    /**
     * With {A=true, B=false} and codes A, B and C, the result is B and C.
     */
    override fun getUndecidedTermsDataList(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): List<TermsData> {
        return termsDataList.filter { agreementMap[it.termsCode] != true }
    }
}
