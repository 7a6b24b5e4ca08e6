/*
 * Reads and writes the terms state in its own private preferences file, and the legacy agreement
 * in the default preferences. Every getter parses the stored JSON again, so callers get fresh
 * objects and see writes at once. The agreement writers merge into what is stored.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import net.zalvovan.impl.SessionImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the terms flows keep on the device: the game's terms as last received, and the agreements
 * by terms code, as the player gave them (local) and as the server confirmed them (server). The
 * older generation's terms view (UiView.showTermsOfServiceView) left its agreement in the default
 * preferences under "TERMS_OF_SERVICE" + player id; that is the legacy agreement.
 */
internal class TermsDataManager private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    private val legacyPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A missing field reads as an empty string or false. The setter replaces the whole list and
     * writes with apply.
     */
    var multipleTerms: List<TermsData>
        get() {
            val list = ArrayList<TermsData>()
            val array = JSONArray(preferences.getString(KEY_MULTIPLE_TERMS, "[]"))
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                list.add(TermsData(json.optString("termsCode"), json.optBoolean("isRequired"), json.optString("url")))
            }
            return list
        }
        set(value) {
            val array = JSONArray()
            value.forEach {
                array.put(JSONObject().put("termsCode", it.termsCode).put("isRequired", it.isRequired).put("url", it.url))
            }
            preferences.edit().putString(KEY_MULTIPLE_TERMS, array.toString()).apply()
        }

    /** Terms were received before (an empty list received counts as none). */
    fun hasTermsData(): Boolean = multipleTerms.isNotEmpty()

    /**
     * Any non-empty string under the key counts as agreed; the key holds the current session's
     * player id.
     */
    val isLegacyTermsAgreed: Boolean
        get() = !legacyPreferences.getString(legacyKey(), null).isNullOrEmpty()

    fun removeLegacyTermsAgreement() {
        legacyPreferences.edit().remove(legacyKey()).apply()
    }

    val localAgreement: JSONObject
        get() = JSONObject(preferences.getString(KEY_LOCAL_AGREEMENT, "{}")!!)

    val serverAgreement: JSONObject
        get() = JSONObject(preferences.getString(KEY_SERVER_AGREEMENT, "{}")!!)

    fun updateLocalAgreement(agreementMap: Map<String, Boolean>) {
        update(KEY_LOCAL_AGREEMENT, agreementMap)
    }

    fun updateServerAgreement(agreementMap: Map<String, Boolean>) {
        update(KEY_SERVER_AGREEMENT, agreementMap)
    }

    /**
     * Merges rather than replaces: stored {A:true} updated with {B:false} gives {A:true, B:false},
     * and a code in both takes the new value. The lock is on the class because with() makes a new
     * manager on every call. commit finishes the write before the lock is released, so the next
     * update reads it.
     */
    private fun update(key: String, agreementMap: Map<String, Boolean>) {
        synchronized(TermsDataManager::class.java) {
            val agreement = JSONObject(preferences.getString(key, "{}")!!)
            agreementMap.forEach { (termsCode, agreed) -> agreement.put(termsCode, agreed) }
            preferences.edit().putString(key, agreement.toString()).commit()
        }
    }

    private fun legacyKey(): String = LEGACY_TERMS_OF_SERVICE + SessionImpl.getInstance().playerID

    companion object {
        private const val PREFERENCE_NAME = "ZalvovanS.Terms"
        private const val KEY_MULTIPLE_TERMS = "multipleTerms"
        private const val KEY_LOCAL_AGREEMENT = "localAgreement"
        private const val KEY_SERVER_AGREEMENT = "serverAgreement"
        private const val LEGACY_TERMS_OF_SERVICE = "TERMS_OF_SERVICE"

        /**
         * The application context is used when there is one, so a manager does not hold on to an
         * activity.
         */
        fun with(context: Context): TermsDataManager = TermsDataManager(context.applicationContext ?: context)
    }
}
