/*
 * Asynchronous access to the terms server. Each call answers through its listener with a Result
 * and the reply read into a TermsResult, except posting, which hands back the raw JSONObject.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import org.json.JSONObject

/**
 * The terms server: the game's terms, one terms by code, the player's agreements, and posting
 * them.
 */
interface ITermsNetwork {
    fun requestMultipleTerms(listener: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit)

    fun requestSingleTerms(termsCode: String, listener: (Result, TermsNetwork.TermsResult<TermsData>) -> Unit)

    fun requestAgreementList(listener: (Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit)

    fun postAgreementList(agreementMap: Map<String, Boolean>, listener: (Result, JSONObject) -> Unit)
}
