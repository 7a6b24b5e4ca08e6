/*
 * Fetches a player's adult verification status with a GET request and turns the JSON body into an
 * AdultStatusResult. The converter never throws. Missing or unparseable fields fall back to
 * resultCode -1 and isNeeded true. When no URL is configured, the listener is called right away on
 * the calling thread, with a failing Result and a converted empty body.
 */
package com.zalvovan.uiview.tos.eca

import net.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.network.NetworkHelper
import com.zalvovan.uiview.TermsOfServiceResultCode
import java.nio.charset.Charset

object EcaNetwork {

  private val TAG = this::class.java.simpleName

  private const val GC2_TERMS_KWS_URL = "termsKwsUrl"

  data class AdultStatusResult(
    val resultCode: Int,
    val resultMessage: String,
    val isNeeded: Boolean,
    val statusStr: String,
  )

  /**
   * Reads resultCode and resultMessage from the top level, and isNeeded and status from
   * resultData.adultVerification. A missing object makes isNeeded true and the status empty.
   */
  val CONVERTER_ADULT_STATUS: (ByteArray) -> AdultStatusResult = { bytes ->
    try {
      val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(bytes)
      val resultData = jsonObject.optJSONObject("resultData")
      val adultVerification = resultData?.optJSONObject("adultVerification")
      AdultStatusResult(
        resultCode = jsonObject.optInt("resultCode", -1),
        resultMessage = jsonObject.optString("resultMessage", ""),
        isNeeded = adultVerification?.optBoolean("isNeeded", true) ?: true,
        statusStr = adultVerification?.optString("status", "") ?: "",
      )
    } catch (e: Throwable) {
      // A parse failure returns the same defaults as missing fields, so the caller's 200 check
      // rejects it.
      Log.e(TAG, "Failed to parse response: ${e.message}")
      AdultStatusResult(resultCode = -1, resultMessage = "", isNeeded = true, statusStr = "")
    }
  }

  fun fetchAdultStatusByPlayerId(
    playerId: String,
    gameToken: String,
    listener: (result: Result, adultStatusResult: AdultStatusResult) -> Unit,
  ) {
    val termsKwsUrl = PlatformDetails.get(GC2_TERMS_KWS_URL)
    if (termsKwsUrl.isNullOrEmpty()) {
      Log.d(TAG, "termsKwsUrl or termsKwsWebUrl is null")
      val result = Result(
        65538,
        TermsOfServiceResultCode.RESULT_FAILED_EMPTY_URL.first,
        "termsKwsUrl or termsKwsWebUrl is null"
      )
      // The converter runs on empty bytes, so the listener always receives an AdultStatusResult as
      // well as the Result.
      listener.invoke(result, CONVERTER_ADULT_STATUS("".toByteArray(Charset.defaultCharset())))
      return
    }

    // The playerId is inserted as-is, for example "/players/{playerId}/status" with "p1" becomes
    // "/players/p1/status".
    val resolvedUrl = termsKwsUrl.replace("{playerId}", playerId)
    val network = NetworkHelper(
      url = resolvedUrl,
      method = "GET",
      resultConverter = CONVERTER_ADULT_STATUS,
    )
    network.addHeader("Accept", "application/json")
    network.addHeader("gameCode", Configuration.getGameCode())
    // The session's game token is sent as the accessToken header, next to the game code.
    network.addHeader("accessToken", gameToken)
    network.execute(listener)
  }
}
