package com.zalvovan.auth

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * The auth gateway's channel request of the newer generation (gatewayUrlAuth + "/channel/set",
 * posted as a form like the session's own). The callback gets the transport result and the reply
 * as JSON: an empty object when there is no reply to parse, never null.
 */
object ChannelNetwork {
    private val TAG = ChannelNetwork::class.java.name
    private const val CHANNEL_SET = "/channel/set"

    fun setChannel(url: String?, gameCode: String?, playerId: String?, deviceKey: String?, gameToken: String?,
                   channelCode: Int, targetPlayerId: String?, idfv: String?, parameter: Map<String, String?>,
                   callback: (Result, JSONObject) -> Unit) {
        Log.d(TAG, "Request setChannel")
        val http = HttpAsyncTask(url + CHANNEL_SET, "POST")
        http.addHeader("Accept", "application/json")

        val params = HashMap<String, String?>()
        params["gameCode"] = gameCode
        params["playerId"] = playerId
        params["deviceKey"] = deviceKey
        params["gameToken"] = gameToken
        params["channelCode"] = channelCode.toString()
        params["targetPlayerId"] = targetPlayerId
        params["idfv"] = idfv
        params.putAll(parameter)
        http.execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, body: String?) {
                val json = try {
                    JSONObject(body ?: "")
                } catch (e: JSONException) {
                    JSONObject()
                }
                callback(result, json)
            }
        })
    }
}
