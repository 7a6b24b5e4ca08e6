/*
 * Builds the terms and agreement HTTP requests and runs them through NetworkHelper with a
 * converter for each response shape. Every request first resolves its base URL from the session by
 * key via getUrlOrEmptyUrlCallback. When that URL is missing, the listener receives a failure at
 * once and no request is sent. Country, locale, game code and player ID are read from SessionImpl
 * and Configuration on each call, not cached.
 */
package com.zalvovan.uiview.tos.terms

import android.net.Uri
import net.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import net.zalvovan.impl.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.network.NetworkHelper.Companion.CONVERTER_JSON_OBJECT
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.tos.terms.TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP
import com.zalvovan.uiview.tos.terms.TermsNetwork.Converters.CONVERTER_TERMS_DATA
import com.zalvovan.uiview.tos.terms.TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.Locale

open class TermsNetworkImpl : ITermsNetwork {

    /**
     * Prefers joinedCountryCode and falls back to countryCode when it is null. If both are null
     * the result is an empty string.
     */
    private fun getCountryCode(): String {
        SessionImpl.getInstance().let {
            return (if (null == it.joinedCountryCode) it.countryCode else it.joinedCountryCode) ?: ""
        }
    }

    /**
     * Uses the configured language, or the device default locale when that is null or empty.
     * Lowercasing with Locale.ENGLISH keeps the result the same whatever the device language.
     */
    private fun getLocale(): String {
        var locale = Configuration.getLanguage().value
        if (locale.isNullOrEmpty()) {
            locale = Locale.getDefault().toString()
        }
        return locale!!.lowercase(Locale.ENGLISH)
    }

    override fun requestMultipleTerms(listener: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
        // The elvis return stops here because the helper has already called the listener with the
        // failure.
        val termsURL = getUrlOrEmptyUrlCallback(GMC2_TERMS_URL, listener, CONVERTER_TERMS_DATA_LIST)?: return

        // The result has the form base/game/{gameCode}/terms?country=..&locale=.., for all terms
        // of the game.
        val url = Uri.parse(termsURL)
                .buildUpon()
                .appendPath("game")
                .appendPath(Configuration.getGameCode())
                .appendPath("terms")
                .appendQueryParameter("country", getCountryCode())
                .appendQueryParameter("locale", getLocale())
                .build()
                .toString()
        NetworkHelper(url, "GET", CONVERTER_TERMS_DATA_LIST).
            execute(listener)
    }

    override fun requestSingleTerms(termsCode: String, listener: (Result, TermsNetwork.TermsResult<TermsData>) -> Unit) {
        val termsURL = getUrlOrEmptyUrlCallback(GMC2_TERMS_URL, listener, CONVERTER_TERMS_DATA)?: return

        // Same as the multiple-terms URL with termsCode added as one more path segment, which
        // appendPath encodes.
        val url = Uri.parse(termsURL)
                .buildUpon()
                .appendPath("game")
                .appendPath(Configuration.getGameCode())
                .appendPath("terms")
                .appendPath(termsCode)
                .appendQueryParameter("country", getCountryCode())
                .appendQueryParameter("locale", getLocale())
                .build()
                .toString()
        NetworkHelper(url, "GET", CONVERTER_TERMS_DATA).
            execute(listener)
    }

    override fun requestAgreementList(listener: (Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit) {
        val agreementURL = getUrlOrEmptyUrlCallback(GMC2_AGREEMENT_URL, listener, CONVERTER_AGREEMENT_MAP)?: return

        val url = Uri.parse(agreementURL)
                .buildUpon()
                .appendPath("agreement")
                .appendPath("multiple")
                .appendQueryParameter("playerId", SessionImpl.getInstance().playerID?: "")
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .build()
                .toString()
        NetworkHelper(url, "GET", CONVERTER_AGREEMENT_MAP).
            execute(listener)
    }

    override fun postAgreementList(agreementMap: Map<String, Boolean>,
                                   listener: (Result, JSONObject) -> Unit) {
        val agreementURL = getUrlOrEmptyUrlCallback(GMC2_AGREEMENT_URL, listener, CONVERTER_JSON_OBJECT)?: return

        val url = Uri.parse(agreementURL)
                .buildUpon()
                .appendPath("agreement")
                .appendPath("multiple")
                .build()
                .toString()

        // Each map entry becomes {"type": key, "agreementFlag": "Y" or "N"}. An empty map posts an
        // empty array.
        val termsList = JSONArray()
        for ((type, agreed) in agreementMap) {
            val data = JSONObject()
            data.put("type", type)
            data.put("agreementFlag", if (agreed) "Y" else "N")
            termsList.put(data)
        }
        val params = JSONObject()
        // The same player and game identifiers as the GET request are sent here in the body, not
        // the query.
        params.put("playerId", SessionImpl.getInstance().playerID?: "")
        params.put("gameCode", Configuration.getGameCode())
        params.putOpt("agreementList", termsList)
        NetworkHelper(url, "POST", CONVERTER_JSON_OBJECT).
        execute(params, listener)
    }

    /**
     * Reads the base URL for the key from the session. On a null or empty value it logs, calls the
     * listener synchronously and returns null, so callers must stop when they get null.
     */
    private fun <T> getUrlOrEmptyUrlCallback(gmc2Key: String,
                                             listener: (Result, T) -> Unit,
                                             converter: (ByteArray) -> T): String? {
        val termsURL = SessionImpl.getInstance().getUrl(gmc2Key)
        if (termsURL.isNullOrEmpty()) {
            val errMessage = "$gmc2Key is null or empty"
            Log.e(TAG, errMessage)

            // The failure Result carries the empty-URL code, and the payload is whatever the
            // converter makes of empty bytes, so every converter passed in must accept empty
            // input.
            listener.invoke(Result(65538,
                    TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL.first, errMessage),
                    converter.invoke("".toByteArray(Charset.defaultCharset())))

            return null
        }
        return termsURL
    }

    companion object {
        private const val GMC2_TERMS_URL = "termsUrl"
        private const val GMC2_AGREEMENT_URL = "agreementUrl"

        private val TAG: String = TermsNetworkImpl::class.java.name
    }
}
