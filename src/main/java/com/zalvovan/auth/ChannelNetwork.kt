/*
 * Adapts the network layer's channel call to a Kotlin callback: it merges idfv into the caller's
 * fields, forwards everything, and parses the reply body into JSON.
 */
package com.zalvovan.auth

import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * The auth gateway's channel request of the newer generation (gatewayUrlAuth + "/channel/set",
 * built by com.zalvovan.network.ChannelNetwork, with idfv among the fields). The callback gets the
 * transport result and the reply as JSON: an empty object when there is no reply to parse, never null.
 */
object ChannelNetwork {
    fun setChannel(url: String?, gameCode: String?, playerId: String?, deviceKey: String?, gameToken: String?,
                   channelCode: Int, targetPlayerId: String?, idfv: String?, parameter: Map<String, String?>,
                   callback: (Result, JSONObject) -> Unit) {
        val fields = hashMapOf("idfv" to idfv)
        // The caller's fields go in after idfv, so a parameter key named idfv replaces the idfv
        // argument.
        fields.putAll(parameter)
        // channelCode is sent as its decimal string; for example, 3 becomes "3".
        com.zalvovan.network.ChannelNetwork.setChannel(url, channelCode.toString(), gameToken, gameCode, playerId,
                deviceKey, targetPlayerId, fields, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, body: String?) {
                val json = try {
                    // A null body becomes an empty string, which fails to parse and so also yields
                    // the empty object.
                    JSONObject(body ?: "")
                } catch (e: JSONException) {
                    JSONObject()
                }
                callback(result, json)
            }
        })
    }
}
