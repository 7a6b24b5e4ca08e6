/*
 * Thin front to one ITermsNetwork instance. The converters read the raw replies into TermsResult
 * values, and the request functions repackage the terms as a MutableList so the callback can
 * filter them; agreement calls pass through unchanged. A single terms is handed on as a list of
 * one, or an empty list when isValid fails.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/**
 * The terms server through TermsNetworkImpl, with the terms handed on as a list the managers can
 * filter in place.
 */
object TermsNetwork {
    private val TAG = TermsNetwork::class.java.name

    /** A code the server never sends, for a body that is not the expected JSON. */
    private const val RESULT_CODE_UNREADABLE = -99999

    private val network: ITermsNetwork = TermsNetworkImpl()

    /**
     * The server's reply: resultCode (0 ok, -1 no terms, 30001 no agreements), the data read from
     * resultData, and the reply itself.
     */
    class TermsResult<T>(val resultCode: Int, val resultData: T, val json: JSONObject?) {
        override fun toString(): String = "TermsResult(resultCode=$resultCode, resultData=$resultData)"
    }

    /**
     * Readers of the replies: {resultCode, resultMessage, resultData}, where resultData is
     * {termsList: [{termsCode, isRequired, url}]}, one {termsCode, isRequired, url}, or
     * {agreementList: [{type, agreementFlag: "Y"|"N"}]}.
     */
    object Converters {
        val CONVERTER_TERMS_DATA_LIST: (ByteArray) -> TermsResult<List<TermsData>> = { bytes ->
            read(bytes, emptyList()) { resultData ->
                val list = ArrayList<TermsData>()
                val termsList = resultData.optJSONArray("termsList")
                for (i in 0 until (termsList?.length() ?: 0)) {
                    // Entries that are not objects are skipped, and a missing termsList gives an
                    // empty list.
                    termsList?.optJSONObject(i)?.let { list.add(toTermsData(it)) }
                }
                list
            }
        }

        val CONVERTER_TERMS_DATA: (ByteArray) -> TermsResult<TermsData> = { bytes ->
            read(bytes, TermsData("", false, "")) { resultData -> toTermsData(resultData) }
        }

        val CONVERTER_AGREEMENT_MAP: (ByteArray) -> TermsResult<Map<String, Boolean>> = { bytes ->
            read(bytes, emptyMap()) { resultData ->
                val map = HashMap<String, Boolean>()
                val agreementList = resultData.optJSONArray("agreementList")
                for (i in 0 until (agreementList?.length() ?: 0)) {
                    agreementList?.optJSONObject(i)?.let {
                        // Only the exact string Y agrees; N, lower-case y or a missing flag read
                        // as false, and a repeated type keeps the last entry. Example: [{type:A,
                        // agreementFlag:Y}, {type:B, agreementFlag:N}] gives {A=true, B=false}.
                        map[it.optString("type")] = it.optString("agreementFlag") == "Y"
                    }
                }
                map
            }
        }

        private fun toTermsData(json: JSONObject): TermsData {
            // A missing isRequired means optional, and a missing code or url reads as an empty
            // string, which fails isValid.
            return TermsData(json.optString("termsCode"), json.optBoolean("isRequired", false), json.optString("url"))
        }

        /**
         * A reply that parses but lacks resultCode gets the unreadable code, and one without a
         * resultData object gets the empty value. A parse failure gives both, with json null.
         * Example: {resultCode:0, resultData:{termsList:[{termsCode:A, isRequired:true, url:u}]}}
         * reads as code 0 with one TermsData(A, true, u).
         */
        private fun <T> read(bytes: ByteArray, empty: T, readData: (JSONObject) -> T): TermsResult<T> {
            return try {
                val json = NetworkHelper.CONVERTER_JSON_OBJECT(bytes)
                val resultData = json.optJSONObject("resultData")
                TermsResult(json.optInt("resultCode", RESULT_CODE_UNREADABLE),
                    if (resultData == null) empty else readData(resultData), json)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse response: ${e.message}")
                TermsResult(RESULT_CODE_UNREADABLE, empty, null)
            }
        }
    }

    /**
     * Copies into a new mutable list, so filtering in the callback leaves the converter's list
     * untouched.
     */
    fun requestMultipleTerms(listener: RequestTermsDataListCallback) {
        network.requestMultipleTerms { result, termsResult ->
            listener(result, TermsResult(termsResult.resultCode, termsResult.resultData.toMutableList(), termsResult.json))
        }
    }

    fun requestSingleTerms(termsCode: String, listener: RequestTermsDataListCallback) {
        network.requestSingleTerms(termsCode) { result, termsResult ->
            val list = if (termsResult.resultData.isValid()) mutableListOf(termsResult.resultData) else mutableListOf()
            listener(result, TermsResult(termsResult.resultCode, list, termsResult.json))
        }
    }

    fun requestAgreementList(listener: (Result, TermsResult<Map<String, Boolean>>) -> Unit) {
        network.requestAgreementList(listener)
    }

    fun postAgreementList(agreementMap: Map<String, Boolean>, listener: (Result, JSONObject) -> Unit) {
        network.postAgreementList(agreementMap, listener)
    }
}
