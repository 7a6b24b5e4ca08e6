/*
 * Finds the terms a user still has to decide on, records agreement choices locally and on the
 * server, and sets initial push-notification permissions. getTermsData runs getTermsDataSync on a
 * shared three-thread pool and posts the outcome to a main-looper Handler, which unpacks it and
 * calls back. getTermsDataSync runs migrate first. It then takes the terms list from local storage
 * or the network and compares it with the local agreement map and then the server one, both kept
 * by TermsDataManager. Results travel as (code, message) pairs, and onFailed and onClosed convert
 * them with the subclass's getApiCode before notifying a TermsListener.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import net.zalvovan.Session
import com.zalvovan.core.ActivityManager
import net.zalvovan.impl.SessionImpl
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsOfServiceResultCode
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.tos.terms.TermsNetwork.TermsResult
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal abstract class TermsOfServiceManager {

    /**
     * Returns at once. onGetTermsData runs later on the main thread, and it receives an empty list
     * instead of null whenever getTermsDataSync produced no list, because of how
     * toResultAndTermsDataList unpacks the message.
     */
    protected fun getTermsData(context: Context,
                               termsCommand: TermsCommand,
                               onGetTermsData: (
                                     (codeAndMessage: Pair<Int, String>,
                                      termsDataList: List<TermsData>?) -> Unit)) {
        // Built on the main looper so the callback runs on the UI thread even though the work runs
        // on a pool thread. Returning true marks the message as handled.
        val handler = Handler(Looper.getMainLooper()) {
            it.obj.toResultAndTermsDataList().let { (result, termsDataList) ->
                val (code, message) = result
                onGetTermsData((code to message), termsDataList)
            }
            true
        }

        threadPool.execute {
            // The whole result pair travels as Message.obj and is cast back piece by piece in
            // toResultAndTermsDataList.
            handler.sendMessage(handler.obtainMessage(0, getTermsDataSync(context,
                    termsCommand)))
        }
    }

    /**
     * Waits on network replies through WebViewUtil.toSync, which is why getTermsData calls it on a
     * pool thread. Steps run in order: migration, terms list, empty check, local agreement check,
     * server agreement check, and finally the undecided terms.
     */
    private fun getTermsDataSync(context: Context, termsCommand: TermsCommand)
            : Pair<Pair<Int, String>, List<TermsData>?> {

        // A finished migration has just agreed through agree, so it is reported as already agreed.
        // Any code other than RESULT_CLOSED_SUCCESS and the NO_NEED_MIGRATION sentinel is a
        // failure and is returned with a null list.
        migrate(context, termsCommand).also { result ->
            if (result.first == TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.first) {
                return TermsResultCode.RESULT_CLOSED_ALREADY_AGREED to null
            }
            if (result.first != NO_NEED_MIGRATION.first) {
                return result to null
            }
        }

        val termsDataManager = TermsDataManager.with(context)

        // With a stored list, the caller gets the stored copy at once while a pool task fetches
        // and saves a fresh one for later calls. Without a stored list, the fetch is awaited and
        // any non-success code ends the flow.
        val termsDataList = termsCommand.getLocalTermsDataList(termsDataManager).let { local ->
            if (termsCommand.hasLocalTermsDataList(termsDataManager)) {
                Log.d(TAG, "localTermsDataList is exist")

                threadPool.execute {
                    var (result, termsDataList) = requestTermsListAndSave(context, termsCommand)
                    // The refresh result is only logged, so a failed background fetch leaves the
                    // stored list in use.
                    Log.d(TAG,
                            "requestTerms background : [${result.first + getApiCode()}] " +
                                    result.second + "\n" + termsDataList?.joinToString("\n"))
                }

                local
            } else {
                Log.d(TAG, "localTermsDataList is not exist")

                requestTermsListAndSave(context, termsCommand).let { (result, termsDataList) ->
                    if (result.first != TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.first) {
                        return result to null
                    }

                    // The success return of requestTermsListAndSave carries the saved list, which
                    // is what the !! relies on.
                    return@let termsDataList!!
                }
            }
        }

        Log.d(TAG, "termsDataList : \n$termsDataList")

        // An empty list can come from a server reply of RESPONSE_TERMS_EMPTY, from every entry
        // failing isValid, or from an empty stored list.
        if (termsDataList.isEmpty()) {
            return TermsResultCode.RESULT_CLOSED_TERMS_EMPTY to null
        }

        // Copies the stored JSON into a map. Values that are not booleans read as false through
        // optBoolean.
        val localAgreementMap: MutableMap<String, Boolean> = termsDataManager.localAgreement.let {
            jsonObject ->
            HashMap<String, Boolean>().apply {
                for (key in jsonObject.keys()) {
                    this[key] = jsonObject.optBoolean(key, false)
                }
            }
        }

        // Checked against local records first, so no agreement request is made when they already
        // cover the list.
        if (termsCommand.isAlreadyAgreed(termsDataList, localAgreementMap)) {
            return TermsResultCode.RESULT_CLOSED_ALREADY_AGREED to null
        }

        // Awaits requestAgreementListAndSave through TermsAgreementResponseCallback, whose code
        // adjustments apply here. A null map becomes an empty map, and a null from toSync ends the
        // flow with RESULT_FAILED_UNKNOWN_ERROR after logging.
        val agreementResponse = WebViewUtil.toSync<Pair<Pair<Int, String>, Map<String, Boolean>?>> { cont ->
            requestAgreementListAndSave(context, TermsAgreementResponseCallback(cont))
        }?.let {
            it.first to (it.second ?: HashMap<String, Boolean>())
        }
        ?: return (TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR to null)
                .apply {
            Log.e(TAG, "WebViewUtil.toSync(requestAgreementList) failed")
        }

        // Only RESPONSE_SUCCESS or RESPONSE_AGREEMENT_EMPTY go on. Any other code is returned as
        // it is, with a null list.
        return agreementResponse.first.let { statusResult ->
            if (statusResult.first != RESPONSE_SUCCESS &&
                statusResult.first != RESPONSE_AGREEMENT_EMPTY) {
                return statusResult to null
            }

            // requestAgreementListAndSave has just written the server map into both stores, so the
            // check is repeated against that map.
            if (termsCommand.isAlreadyAgreed(termsDataList, agreementResponse.second)) {
                return TermsResultCode.RESULT_CLOSED_ALREADY_AGREED to null
            }

            // Success carries only the terms the command still treats as undecided under the
            // server map.
            termsCommand.getUndecidedTermsDataList(termsDataList, agreementResponse.second).let {
                Log.d(TAG, "undecidedTermsDataList : $it")
                TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS to it
            }
        }
    }

    /**
     * Passed with every result code to TermsOfServiceResultCode.from in onFailed and onClosed.
     */
    protected abstract fun getApiCode(): Int

    /**
     * logLevel chooses the log call. A null listener means the result is only logged.
     */
    internal fun onFailed(listener: TermsListener?,
                           result: Pair<Int, String>,
                           logLevel: Char,
                           resultData: Any? = null) {
        TermsOfServiceResultCode.from(result, getApiCode()).let { (code, message) ->
            log(logLevel, "onFailed : [$code] $message")
            listener?.onFailed(code, message, resultData)
        }
    }

    /**
     * Same conversion and logging as onFailed, but forwards the agreement map to onClosed.
     */
    internal fun onClosed(listener: TermsListener?,
                           result: Pair<Int, String>,
                           agreementMap: Map<String, Boolean>?,
                           logLevel: Char) {
        TermsOfServiceResultCode.from(result, getApiCode()).let { (code, message) ->
            log(logLevel, "onClosed : [$code] $message")
            listener?.onClosed(code, message, agreementMap)
        }
    }

    /**
     * Returns NO_NEED_MIGRATION when the command needs no migration, RESULT_CLOSED_SUCCESS after
     * agreeing and removing legacy preferences, or the failing code otherwise.
     */
    private fun migrate(context: Context, termsCommand: TermsCommand)
            : Pair<Int, String> {
        val termsDataManager = TermsDataManager.with(context)
        if (!termsCommand.isRequiredMigration(termsDataManager)) {
            Log.d(TAG, "No need to migrate")
            return NO_NEED_MIGRATION
        }

        Log.d(TAG, "migration start")

        requestTermsListAndSave(context, termsCommand).also {
            // Any code other than RESPONSE_SUCCESS, which is 0, ends migration and is passed up
            // unchanged.
            if (it.first.first != RESPONSE_SUCCESS)
                return it.first
            if (it.second == null) {
                Log.e(TAG,
                      "requestTermsListAndSave succeed but termsDataList is null")
                return TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR
            }
        }.let { (_, termsDataList) ->
            termsCommand.getAgreementMapForMigration(termsDataList!!).apply {
                agree(context, this)
            }

            termsCommand.removeLegacyPreferences(termsDataManager)
        }

        return TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS
    }

    /**
     * Returns RESULT_CLOSED_SUCCESS with the filtered and saved list, or an error code with null.
     */
    private fun requestTermsListAndSave(context: Context, termsCommand: TermsCommand)
            : Pair<Pair<Int, String>, List<TermsData>?> {

        WebViewUtil.toSync<Pair<Result, TermsResult<MutableList<TermsData>>>> { cont ->
            termsCommand.requestTermsDataList { result, termsResult ->
                cont.submit(result to termsResult)
            }
        }.let {
            if (it == null) {
                Log.e(TAG, "WebViewUtil.toSync(requestTermsDataList) failed")
                return TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR to null
            }

            val (result: Result, termsResult: TermsResult<MutableList<TermsData>>) = it
            val termsDataList: MutableList<TermsData> = termsResult.resultData
            val json = termsResult.json

            // For transport failures, an empty-URL detail code passes through with its own
            // message. Any other failure becomes RESULT_FAILED_NETWORK_ERROR lowered by 100, with
            // the message, result and JSON appended.
            if (!result.isSuccess()) {
                return when (result.detailCode) {
                    TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL.first -> {
                        return (result.detailCode to result.message) to null
                    }
                    else -> {
                        toRequestTermsError(TermsOfServiceResultCode.RESULT_FAILED_NETWORK_ERROR, result, json) to null
                    }
                }
            }

            // RESPONSE_TERMS_EMPTY is accepted like success, so the caller can get an empty list.
            // Any other server code becomes RESULT_FAILED_SERVER_FAILED lowered by 100.
            when (termsResult.resultCode) {
                RESPONSE_SUCCESS -> Unit
                RESPONSE_TERMS_EMPTY -> {
                }
                else -> {
                    return toRequestTermsError(TermsOfServiceResultCode.RESULT_FAILED_SERVER_FAILED, result, json) to null
                }
            }

            // Invalid entries are removed in place, so the list inside termsResult itself changes
            // before it is saved and returned.
            termsDataList.iterator().let { iterator ->
                while (iterator.hasNext()) {
                    if (!iterator.next().isValid()) {
                        iterator.remove()
                    }
                }
            }

            // Saved even when it is empty.
            termsCommand.saveLocalTermsDataList(TermsDataManager.with(context), termsDataList)

            return TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS to termsDataList
        }
    }

    companion object {
        internal val TAG: String = TermsOfServiceManager::class.java.name

        /**
         * Server resultCode values: 0 for success, -1 for no terms, 30001 for no agreements.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_TERMS_EMPTY = -1
        private const val RESPONSE_AGREEMENT_EMPTY = 30001
        /**
         * Seven-digit push defaults. Using the split in savePushAllowToPushKit, 1000110 keeps
         * prefix 1000 with notice 1, game 1, night 0, and 1000111 sets all three to 1.
         */
        private const val DEFAULT_PUSH_FLAG_KR = 1000110
        private const val DEFAULT_PUSH_FLAG_GLOBAL = 1000111

        /**
         * Sentinel code 1 meaning migration was skipped. Callers compare only its code.
         */
        private val NO_NEED_MIGRATION =
                1 to "No need to migrate"

        /**
         * Lowers the base code by 100, so terms-list errors differ from the same base errors of
         * the agreement request, which toRequestAgreementError leaves unshifted. The message gains
         * a prefix, the Result and the response JSON.
         */
        private fun toRequestTermsError(baseResult: Pair<Int, String>,
                                        result: Result,
                                        json: JSONObject?): Pair<Int, String> {
            val (code, message) = baseResult
            return (code - 100) to "requestTerms " +
                    "$message\n$result\n$json"
        }

        /**
         * Keeps the base code unchanged. TermsAgreementResponseCallback recognises network and
         * server failures by exactly these codes.
         */
        private fun toRequestAgreementError(baseResult: Pair<Int, String>,
                                            result: Result,
                                            termsResult: TermsResult<Map<String, Boolean>>)
                : Pair<Int, String> {

            val (code, message) = baseResult
            val json = termsResult.json
            return code to "requestAgreement " + "$message\n$result\n$json"
        }

        fun agree(context: Context, termsCode: String, isAgreed: Boolean) {
            agree(context, mapOf(termsCode to isAgreed))
        }

        /**
         * Local storage is updated before the post, so the local record stays even if the post
         * fails. retryPostAgreementList can resend such entries later.
         */
        fun agree(context: Context, agreementMap: Map<String, Boolean>) {
            TermsDataManager.with(context).updateLocalAgreement(agreementMap)
            postAgreementList(context, agreementMap)
        }

        /**
         * Returns before the server replies. Only a successful reply updates the server agreement
         * store.
         */
        internal fun postAgreementList(context: Context, agreementMap: Map<String, Boolean>) {
            if (agreementMap.isEmpty()) {
                Log.d(TAG, "agreementMap is empty")
                return
            }

            // Captured before the request so the reply can be matched with the player current when
            // it was sent.
            val playerId = SessionImpl.getInstance().playerID
            TermsNetwork.postAgreementList(agreementMap) { result, _ ->
                Log.d(TAG, "postAgreementList : $result")
                // 요청 이후 플레이어가 바뀌었다면 서버 동의 정보를 갱신하지 않음
                if (result.isSuccess() && playerId == SessionImpl.getInstance().playerID) {
                    TermsDataManager.with(context).updateServerAgreement(agreementMap)
                }
            }
        }

        /**
         * Resends only codes that are true locally but false or missing in the server store.
         * Entries that are false locally are never resent, and when nothing qualifies,
         * postAgreementList returns without a request.
         */
        fun retryPostAgreementList(context: Context) {
            val localAgreement = TermsDataManager.with(context).localAgreement
            val serverAgreement = TermsDataManager.with(context).serverAgreement
            val retryMap = HashMap<String, Boolean>()

            val keys = localAgreement.keys()
            while (keys.hasNext()) {
                val termsCode = keys.next()
                val isLocalAgree = localAgreement.optBoolean(termsCode, false)
                val isServerAgree = serverAgreement.optBoolean(termsCode, false)

                if (isLocalAgree && !isServerAgree) {
                    retryMap[termsCode] = true
                }
            }
            postAgreementList(context, retryMap)
        }

        /**
         * Answers from the local store when it holds an entry for termsCode, and from the server
         * otherwise. Codes are converted with -5000 as the API code. isAgreed is null on failure
         * or when the server map lacks the code.
         */
        fun getAgreement(termsCode: String,
                         onGetAgreement: (
                                 (resultCodeAndMessage: Pair<Int, String>,
                                  isAgreed: Boolean?) -> Unit)) {
            if (termsCode.isEmpty()) {
                Log.w(TAG, "[GET_TERMS_AGREEMENT] termsCode is empty")
                onGetAgreement(
                        TermsOfServiceResultCode.from(TermsResultCode
                                .RESULT_FAILED_TERMS_CODE_EMPTY, -5000), null)
                return
            }

            ActivityManager.getInstance().applicationContext?.let { context ->
                TermsDataManager.with(context).localAgreement.also { localAgreement ->
                    if (!localAgreement.isNull(termsCode))
                        // isNull is true for a missing key or a JSON null, so only an explicit
                        // stored value is answered here. Because let and also are inline, the
                        // return leaves getAgreement itself and no server request follows.
                        localAgreement.optBoolean(termsCode, false).let {
                            Log.d(TAG, "[LocalAgreement] $termsCode : $it")
                            onGetAgreement(TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS, it)
                            return
                        }
                }

                // This path also saves the fetched map into both stores, so later calls for any
                // returned code can be answered locally.
                requestAgreementListAndSave(context) { baseResult, agreementMap ->
                    agreementMap?.get(termsCode).let {
                        Log.d(TAG, "[ServerAgreement] $termsCode : $it")
                        onGetAgreement(TermsOfServiceResultCode.from(baseResult, -5000), it)
                    }
                }
            } ?: run {
                // Without an application context neither store can be read.
                Log.w(TAG, "context is null")
                onGetAgreement(
                        TermsOfServiceResultCode.from(
                                TermsOfServiceResultCode.RESULT_FAILED_NOT_CRATE_SESSION,
                                -5000), null)
            }
        }

        /**
         * Asynchronous. The listener gets RESULT_CLOSED_SUCCESS with the server map, or an error
         * code with null. Network and server failures keep their base codes unshifted, with the
         * request details appended to the message.
         */
        internal fun requestAgreementListAndSave(context: Context,
                                                 listener: (
                                                         (baseResult: Pair<Int, String>,
                                                          agreementMap: Map<String, Boolean>?)
                                                         -> Unit)) {
            TermsNetwork.requestAgreementList { result: Result, termsResult: TermsResult<Map<String, Boolean>> ->
                if (!result.isSuccess()) {
                    when (result.detailCode) {
                        TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL.first -> {
                            // An empty-URL detail code passes through with its own message.
                            return@requestAgreementList listener(result.detailCode to result.message, null)
                        }
                        else -> {
                            toRequestAgreementError(TermsOfServiceResultCode.RESULT_FAILED_NETWORK_ERROR, result, termsResult).apply {
                                return@requestAgreementList listener(this, null)
                            }
                        }
                    }
                }

                // RESPONSE_AGREEMENT_EMPTY counts as success, so its resultData is stored and
                // delivered like a full map.
                when (termsResult.resultCode) {
                    RESPONSE_SUCCESS -> Unit
                    RESPONSE_AGREEMENT_EMPTY -> Unit
                    else -> {
                        return@requestAgreementList listener(
                                toRequestAgreementError(TermsOfServiceResultCode.RESULT_FAILED_SERVER_FAILED, result, termsResult), null)
                    }
                }

                // The server data is written to both the local and the server store before the
                // listener runs.
                termsResult.resultData.also {
                    TermsDataManager.with(context).let { termsDataManager ->
                        termsDataManager.updateLocalAgreement(it)
                        termsDataManager.updateServerAgreement(it)
                    }

                    listener(TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS, it)
                }
            }
        }

        /**
         * Without a game token, which includes a missing session, the choices go into the push
         * preferences. With a token they go straight to the push kit. A null argument keeps the
         * stored digit in the preferences path and becomes AllowType.NONE in the push kit path.
         */
        fun setInitialPushAllow(isAllowNoticePush: Boolean?,
                                isAllowGamePush: Boolean?,
                                isAllowNightPush: Boolean?) {
            if (Session.getInstance()?.gameToken.isNullOrEmpty()) {
                savePushAllowToPushKit(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            } else {
                setPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            }
        }

        private fun savePushAllowToPushKit(isAllowNoticePush: Boolean?,
                                           isAllowGamePush: Boolean?,
                                           isAllowNightPush: Boolean?) {
            // With no application context, nothing is saved and only a log line is written.
            ActivityManager.getInstance().applicationContext?.let { context ->
                val pushPreference = context.getSharedPreferences("marblePush.ko_Kr.real", 0)

                // A stored flag is used only when it is present and exactly seven characters long.
                // Otherwise the default comes from joinedCountryCode, or from countryCode when
                // that is null or empty, and only "KR" gets the Korean default.
                val pushFlag = pushPreference.getInt("pushAllowFlag", -1).let {
                    if (it == -1 || it.toString().length != 7) {
                        return@let null
                    }

                    return@let it
                } ?: SessionImpl.getInstance().joinedCountryCode.let { joinedCountryCode ->
                    (if (joinedCountryCode.isNullOrEmpty()) {
                        SessionImpl.getInstance().countryCode
                    } else {
                        joinedCountryCode
                    })
                }.let { countryCode ->
                    when (countryCode) {
                        "KR" -> DEFAULT_PUSH_FLAG_KR
                        else -> DEFAULT_PUSH_FLAG_GLOBAL
                    }
                }

                // 앞 4자리는 그대로 두고, 뒤 3자리는 공지/게임/야간 푸시 허용 여부
                val initialPushAllow = pushFlag.toString().substring(0..3)
                // Each remaining character becomes one digit, which gives three digits for a
                // seven-digit flag.
                val pushAllows = pushFlag.toString().substring(4)
                        .map { char -> char.toString().toInt() }

                val checkAgreement = listOf(isAllowNoticePush, isAllowGamePush, isAllowNightPush).iterator()
                // Digits are replaced in order by the matching argument: null keeps the digit,
                // true gives 1 and false gives 0. For example, stored 1000111 with notice false,
                // game null and night true gives digits 0,1,1 and the flag 1000011.
                val pushAllowFlags = pushAllows.map { pushAllow ->
                    if (checkAgreement.hasNext().not()) {
                        return@map pushAllow
                    }

                    checkAgreement.next().let { check ->
                        val value: Int = if (check == null) pushAllow else if (check) 1 else 0
                        return@let value
                    }
                }.joinToString("").let { checkAgreementFlags ->
                    return@let (initialPushAllow + checkAgreementFlags).toInt()
                }

                Log.d(TAG, "pushAllowFlag : $pushAllowFlags")

                // pushInfo is cleared along with the new flag. apply updates memory at once and
                // writes to disk in the background.
                pushPreference.edit()
                        .putString("pushInfo", "")
                        .putInt("pushAllowFlag", pushAllowFlags)
                        .apply()
            } ?: Log.d(TAG, "context is null")
        }

        /**
         * Checks by reflection that the PushNotification class is present, and logs and returns if
         * not, before any PushNotification member is used.
         */
        private fun setPushAllow(isAllowNoticePush: Boolean?,
                                 isAllowGamePush: Boolean?,
                                 isAllowNightPush: Boolean?) {
            try {
                Class.forName("com.zalvovan.pushnotification.PushNotification")
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "PushNotification not exist")
                Log.e(TAG, "PushNotification Kit not exist")
                return
            }

            // The completion callback only logs the result.
            val onSetPushAllow: (Result) -> Unit = { result ->
                Log.d(TAG, "onSetPushAllow : $result")
            }

            onSetPushAllow.let { result ->
                Log.d(TAG, "PushNotification.setAllowPushNotification")
                ActivityManager.getInstance().applicationContext?.let { context ->
                    PushNotification.setAllowPushNotification(context,
                            PushNotification.AllowTypes(
                                    isAllowNoticePush.toAllowType(),
                                    isAllowGamePush.toAllowType(),
                                    isAllowNightPush.toAllowType()), result)
                } ?: Log.d(TAG, "context is null")
            }
        }

        private fun Boolean?.toAllowType(): PushNotification.AllowType {
            return when (this) {
                null -> PushNotification.AllowType.NONE
                true -> PushNotification.AllowType.ON
                false -> PushNotification.AllowType.OFF
            }
        }

        /**
         * Three threads shared by every getTermsData call and by each background list refresh that
         * getTermsDataSync starts.
         */
        private val threadPool: ExecutorService = Executors.newFixedThreadPool(3)
    }
}

/**
 * Unpacks Handler message data into the result pair. A malformed inner pair becomes
 * RESULT_FAILED_UNKNOWN_ERROR while any list is kept. Elements that are not TermsData are dropped,
 * and a null or non-list second element becomes an empty list.
 */
private fun Any.toResultAndTermsDataList(): Pair<Pair<Int, String>, List<TermsData>> {
    // cast 실패하지 않도록 as? 로 캐스팅 후 체크, 에러 출력, default return 하기
    (this as? Pair<*, *>)?.let { basePair ->
        val (code, message) = (basePair.first as? Pair<*, *>)
                ?.let {
                    (it.first as? Int) to (it.second as? String)
                }
                .let { result ->
                    val resultCode = result?.first
                    val resultMessage = result?.second
                    if (resultCode != null && resultMessage != null) {
                        resultCode to resultMessage
                    } else {
                        Log.e(TermsOfServiceManager.TAG, "Handler message parsing failed")
                        TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR
                    }
                }

        return (code to message) to ((basePair.second as? MutableList<*>)
                ?.mapNotNull { it as? TermsData }
                ?: emptyList())
    }
    Log.e(TermsOfServiceManager.TAG, "Handler message parsing failed")
    return TermsOfServiceResultCode.RESULT_FAILED_UNKNOWN_ERROR to emptyList()
}

/**
 * Characters other than 'e', 'w', 'd' and 'i' produce no log.
 */
private fun log(logLevel: Char, message: String) {
    when (logLevel) {
        'e' -> Log.e(TermsOfServiceManager.TAG, message)
        'w' -> Log.w(TermsOfServiceManager.TAG, message)
        'd' -> Log.d(TermsOfServiceManager.TAG, message)
        'i' -> Log.i(TermsOfServiceManager.TAG, message)
    }
}
