/*
 * Wraps two auth-server calls. profiles hands its arguments straight to SessionNetwork.profiles
 * and adapts only the listener. setChannel posts a form to url + "/channel/set" with an Accept:
 * application/json header. Its map form gathers nmDeviceKey and the channel's params into one map
 * of extra fields, and the plain form lays those fields over the six common fields, so on any
 * shared key the extra value wins.
 */
package com.zalvovan.network;

import com.zalvovan.Log;

import net.zalvovan.impl.SessionNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The auth server's channel requests of the newer generation, in the form the session sends its
 * own (authUrl + "/profiles" and "/channel/set", posted as a form).
 */
public class ChannelNetwork {

    private static final String TAG = ChannelNetwork.class.getName();

    private static final String CHANNEL_SET = "/channel/set";

    /**
     * The players linked to these user ids of the channel: the session's own request.
     */
    public static void profiles(String url, String playerId, String channelCode, String gameCode, List<String> channelKeys, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // toNetListener turns the listener into the net-layer form; a null listener stays null.
        SessionNetwork.profiles(null, url, null, playerId, channelCode, gameCode, channelKeys, gameToken, HttpAsyncTask.toNetListener(listener));
    }

    /**
     * Sets the channel on the target player: the common fields, then nmDeviceKey, then the
     * channel's own fields.
     */
    public static void setChannel(Map<String, String> channelParams, String url, String channelCode, String gameToken, String gameCode, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> fields = new HashMap<String, String>();
        // Put before channelParams, so a channel param named nmDeviceKey replaces this one.
        fields.put("nmDeviceKey", nmDeviceKey);
        if (channelParams != null) {
            fields.putAll(channelParams);
        }
        setChannel(url, channelCode, gameToken, gameCode, playerId, deviceKey, targetPlayerId, fields, listener);
    }

    /**
     * The /channel/set request of both forms: the common fields, then the given ones over them.
     */
    public static void setChannel(String url, String channelCode, String gameToken, String gameCode, String playerId, String deviceKey, String targetPlayerId, Map<String, String> fields, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request setChannel");
        HttpAsyncTask http = new HttpAsyncTask(url + CHANNEL_SET, "POST");
        http.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<String, String>();
        params.put("channelCode", channelCode);
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        params.put("deviceKey", deviceKey);
        params.put("targetPlayerId", targetPlayerId);
        // Put last, so fields override: with gameCode "A" and fields {"gameCode":"B"}, the form
        // sends B.
        params.putAll(fields);
        http.execute(params, listener);
    }
}
