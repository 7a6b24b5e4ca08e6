/*
 * Sends log records for the GooglePlus kit through a private Logger subclass that attaches
 * session, configuration and device context to each record. Error and warning calls first check
 * for an active network connection. When there is none, they become a debug line that carries only
 * the error code, so the message and extra map are dropped. Debug and info calls pass straight
 * through without that check.
 */
package com.zalvovan.googleplus

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import net.zalvovan.util.Utils
import kotlin.jvm.JvmStatic

object GooglePlusLogger {
    private const val KIT_NAME = "GooglePlus"
    private const val LOGGER_TAG = "GooglePlus"

    // google plus request my profile error
    const val ERROR_REQUEST_MY_PROFILE = "GOOGLE_PLUS_REQUEST_MY_PROFILE_ERROR"

    // google plus sign in error
    const val ERROR_SIGN_IN = "GOOGLE_PLUS_SIGN_IN_ERROR"

    // google check player stats warning
    const val WARNING_CHECK_PLAYER_STATS = "GOOGLE_CHECK_PLAYER_STATS_WARNING"

    // google plus json parsing warning
    const val WARNING_JSON_PARSING = "GOOGLE_PLUS_JSON_PARSING_WARNING"

    /**
     * KIT_NAME is used both as the logger's name and as the LogContext's name, so both change
     * together.
     */
    private object BaseLogger : Logger(KIT_NAME, LogContext(KIT_NAME, "4.9.0.1.1")) {
        /**
         * Builds a new map on each call from the current session and configuration values, so
         * context changes show up in later records.
         */
        override fun makeDefaultContext(): HashMap<String, Any?> {
            // A null zone becomes an empty string through the elvis, while "real" becomes "prod"
            // and "qa" stays "qa".
            var zone: String? = net.zalvovan.impl.ConfigurationImpl.getInstance().zone
            // map configuration zone names to log zone names; other zones pass through
            zone = when (zone) {
                "real" -> "prod"
                "dev" -> "cp-dev"
                else -> zone
            } ?: ""

            val session = net.zalvovan.impl.SessionImpl.getInstance()
            val configuration = net.zalvovan.impl.ConfigurationImpl.getInstance()

            return hashMapOf(
                    LogConst.contextKey("playerId") to session.playerID,
                    LogConst.contextKey("worldId") to session.world,
                    LogConst.contextKey("region") to session.region,
                    LogConst.contextKey("zone") to zone,
                    LogConst.contextKey("language") to configuration.language,
                    LogConst.contextKey("joinedCountryCode") to session.joinedCountryCode,
                    LogConst.contextKey("countryCode") to session.countryCode,
                    LogConst.contextKey("gameCode") to configuration.gameCode,
                    LogConst.contextKey("udid") to Utils.getAndroidID(com.zalvovan.core.ActivityManager.getInstance().applicationContext)
            )
        }

        /**
         * Returns false unless connectivity is positively confirmed, so a null application context
         * also counts as disconnected.
         */
        fun isNetworkConnected(): Boolean {
            var isConnected = false
            val activityManager = com.zalvovan.core.ActivityManager.getInstance()
            val context = activityManager.applicationContext
            context?.let {
                try {
                    val connectivityManager = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // On API 23 and later, a network counts as connected if it has any one of five
                    // transports; a null capabilities object (no active network) leaves the result
                    // false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        val types = intArrayOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_VPN)
                        capabilities?.let {
                            for (type in types) {
                                if (capabilities.hasTransport(type)) {
                                    isConnected = true
                                    break
                                }
                            }
                        }
                    } else {
                        // Older APIs have no capabilities check, so they rely on the active
                        // NetworkInfo's connected flag.
                        val networkInfo = connectivityManager.activeNetworkInfo
                        isConnected = networkInfo != null && networkInfo.isConnected
                    }
                } catch (e: Exception) {
                    // treated as not connected
                }
            }
            return isConnected
        }
    }

    /**
     * JvmStatic lets Java call GooglePlusLogger.e directly, but without JvmOverloads, Java callers
     * must still pass extra explicitly.
     */
    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.e(message, errorCode, extra)
        } else {
            // For example, a sign-in failure while offline logs "[Network disconnection]
            // GOOGLE_PLUS_SIGN_IN_ERROR" at debug level.
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        // Uses the same network gate as e, and falls back to the same debug line when offline.
        if (BaseLogger.isNetworkConnected()) {
            BaseLogger.w(message, errorCode, extra)
        } else {
            BaseLogger.d("[Network disconnection] $errorCode")
        }
    }

    /**
     * Debug and info messages are forwarded whether or not there is a network connection.
     */
    @JvmStatic
    fun d(message: String) {
        BaseLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }
}
