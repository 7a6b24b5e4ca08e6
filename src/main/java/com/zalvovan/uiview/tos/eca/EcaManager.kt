/*
 * Runs the adult verification check and reports its outcome to one listener at a time, always by
 * posting to the main thread. checkAdultVerification stores the caller in currentListener, then
 * checks sign-in, the useEca flag and the two URLs in that order, and calls
 * determineVerificationStatus. That method checks the joined country and then queries EcaNetwork.
 * The result either ends the flow through onVerificationResult, which clears currentListener, or
 * calls showVerificationView, which leaves currentListener set. A new check is refused with
 * ALREADY_SHOWING until onVerificationResult runs.
 */
package com.zalvovan.uiview.tos.eca

import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import net.zalvovan.impl.SessionImpl
import com.zalvovan.uiview.AdultVerificationListener
import com.zalvovan.uiview.TermsOfServiceResultCode

object EcaManager {

  internal val TAG = this::class.java.simpleName

  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Holds the one in-flight listener; null means no check is active. It is read by onOpened and by
   * onVerificationResult, and that method is not synchronized.
   */
  @Volatile
  private var currentListener: AdultVerificationListener? = null

  @Synchronized
  fun checkAdultVerification(listener: AdultVerificationListener?) {
    if (listener == null) {
      Log.w(TAG, "checkAdultVerification: listener is null — no-op")
      return
    }
    // The new listener gets the failure, while the active listener stays untouched and still
    // receives its own result later.
    if (currentListener != null) {
      Log.w(TAG, EcaResultCode.ALREADY_SHOWING.second)
      mainHandler.post {
        listener.onFailed(
          EcaResultCode.ALREADY_SHOWING.first,
          EcaResultCode.ALREADY_SHOWING.second,
          false,
          "UNKNOWN"
        )
      }
      return
    }
    // The listener must be set before any early exit, because onVerificationResult returns
    // silently when currentListener is null.
    currentListener = listener

    val session = SessionImpl.getInstance()
    val gameToken = session.gameToken
    val playerId = session.playerID

    if (gameToken.isNullOrEmpty() || playerId.isNullOrEmpty()) {
      Log.e(TAG, "Not signed in — gameToken or playerID is empty")
      onVerificationResult(
        EcaResultCode.NOT_SIGN_IN,
        isEntryAllowed = false,
        adultVerificationStatus = "UNKNOWN"
      )
      return
    }

    // String.toBoolean is true only for "true" in any case, so a missing or other value disables
    // the check and lets the player in.
    val ecaEnabled = PlatformDetails.get("useEca")?.toBoolean() ?: false
    if (!ecaEnabled) {
      Log.d(TAG, "ECA disabled — returning NOT_REQUIRED")
      onVerificationResult(
        null, isEntryAllowed = true,
        "NOT_REQUIRED",
        "Adult verification is disabled by GC2 'useEca' setting."
      )
      return
    }

    // Both URLs must be non-empty. The fetch itself reads only termsKwsUrl.
    val async = !PlatformDetails.get("termsKwsUrl").isNullOrEmpty() &&
        !PlatformDetails.get("termsKwsWebUrl").isNullOrEmpty()

    if (!async) {
      Log.e(TAG, "termsKwsUrl or termsKwsWebUrl is not registered")
      onVerificationResult(
        EcaResultCode.EMPTY_URL,
        isEntryAllowed = false,
        "UNKNOWN"
      )
      return
    }

    // Exactly one branch runs. A failure is reported, a not-needed result closes with entry
    // allowed, and a needed result opens the view with the listener still held.
    determineVerificationStatus(playerId, gameToken) { errorInfo, isNeeded, statusStr, resultMsg ->
      when {
        errorInfo != null ->
          onVerificationResult(
            errorInfo,
            isEntryAllowed = false,
            adultVerificationStatus = statusStr
          )
        !isNeeded ->
          onVerificationResult(
            null, isEntryAllowed = true,
            adultVerificationStatus = statusStr,
            adultVerificationResultMessage = resultMsg
          )
        else -> showVerificationView()
      }
    }
  }

  /**
   * Decides whether verification is needed. It fails open when no country list is set or the
   * joined country is not in the list, and otherwise asks the server.
   */
  private fun determineVerificationStatus(
    playerId: String,
    gameToken: String,
    callback: (
      error: Pair<Int, String>?,
      isNeeded: Boolean,
      adultVerificationStatus: String,
      adultVerificationResultMessage: String,
    ) -> Unit
  ) {
    val joinedCountryCode =
      SessionImpl.getInstance().joinedCountryCode
    val countryList = PlatformDetails.get("termsKwsCountryList")
    if (countryList.isNullOrEmpty()) {
      Log.d(TAG, "termsKwsCountryList is not registered — fail-open")
      callback(
        null, false, "NOT_REQUIRED",
        "GC2 'termsKwsCountryList' is not registered. Adult verification is treated as not required."
      )
      return
    }

    // For example, with " KR, us ,," and a joined code "US", the targets are [KR, us], and the
    // case-insensitive match makes the player a target. A null joined code is never a target.
    val targetCountries = countryList.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val isTargetCountry = joinedCountryCode != null &&
        targetCountries.any { it.equals(joinedCountryCode, ignoreCase = true) }

    if (!isTargetCountry) {
      Log.d(TAG, "Not in ECA target country: $joinedCountryCode — entry allowed")
      callback(
        null, false, "NOT_REQUIRED",
        "Joined country is not in 'termsKwsCountryList'. Adult verification is not required."
      )
      return
    }

    EcaNetwork.fetchAdultStatusByPlayerId(playerId, gameToken) { result, adultStatusResult ->
      Log.d(TAG, "result: $result, adultStatusResult: $adultStatusResult")
      if (!result.isSuccess) {
        // An empty-URL failure keeps its own code and message, and any other failed request
        // becomes a network error.
        val errorInfo = if (result.detailCode == TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL.first)
          result.detailCode to result.message
        else
          EcaResultCode.networkError(adultStatusResult.resultMessage)
        callback(errorInfo, false, "UNKNOWN", "")
        return@fetchAdultStatusByPlayerId
      }
      // The request succeeded, but a body resultCode other than 200 still fails. This includes the
      // converter's -1 fallback.
      if (adultStatusResult.resultCode != 200) {
        Log.e(TAG, "fetchAdultStatusByPlayerId error: resultCode=${adultStatusResult.resultCode}, resultMessage=${adultStatusResult.resultMessage}")
        callback(
          EcaResultCode.serverFailed(adultStatusResult.resultMessage),
          false,
          "UNKNOWN",
          ""
        )
        return@fetchAdultStatusByPlayerId
      }
      // An empty server message is replaced so the listener never gets a blank close message.
      val resultMessage = adultStatusResult.resultMessage.ifEmpty { "Adult verification is not required." }
      callback(null, adultStatusResult.isNeeded, adultStatusResult.statusStr, resultMessage)
    }
  }

  /**
   * Does not touch currentListener, so the flow stays active until onVerificationResult is called.
   */
  internal fun showVerificationView() {
    mainHandler.post {
      EcaContents().show()
    }
  }

  /**
   * Does nothing when no check is active.
   */
  internal fun onOpened() {
    val listener = currentListener ?: return
    mainHandler.post { listener.onOpened() }
  }

  /**
   * Delivers the result once. A null error becomes onClosed with resultCode 0, and otherwise
   * onFailed gets the error's code and message.
   */
  internal fun onVerificationResult(
    error: Pair<Int, String>?,
    isEntryAllowed: Boolean,
    adultVerificationStatus: String,
    adultVerificationResultMessage: String = TermsOfServiceResultCode.RESULT_CLOSED_SUCCESS.second,
  ) {
    val listener = currentListener ?: return
    // Clearing the listener before posting lets a new check start at once, and a second call for
    // the same flow does nothing.
    currentListener = null

    mainHandler.post {
      if (error == null) {
        listener.onClosed(
          resultCode = 0,
          resultMessage = adultVerificationResultMessage,
          isEntryAllowed = isEntryAllowed,
          adultVerificationStatus = adultVerificationStatus,
        )
      } else {
        listener.onFailed(
          resultCode = error.first,
          resultMessage = error.second,
          isEntryAllowed = isEntryAllowed,
          adultVerificationStatus = adultVerificationStatus,
        )
      }
    }
  }
}
