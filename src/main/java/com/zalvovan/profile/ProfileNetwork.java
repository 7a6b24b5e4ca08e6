/*
 * Builds request bodies for tag, character, guild, guild-member and extra-value calls, then hands
 * each one to an HttpAsyncTask together with the caller's listener. Every request carries JSON
 * Accept and Content-Type headers. The nested detail classes are plain holders whose
 * package-private fields the caller fills in. Each static method reads one holder, adds optional
 * fields only when they are non-empty, and starts its task at once. Calls share no state besides
 * the log tag.
 */
package com.zalvovan.profile;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNetwork {

    /**
     * Input for setTag and getTag; getTag reads only appCode, playerId and characterId.
     */
    public static class TagDetails {
        String appCode;
        String tagCode;
        String gameToken;
        String playerId;
        String characterId;
        String joinedCountryCode;
    }

    /**
     * Input for requestCharacterDetails; worldId and characterId are optional and are left out of
     * the body when null or empty.
     */
    public static class CharacterDetails {
        String gameCode;
        String playerId;
        String worldId;

        String characterId;
    }

    /**
     * Shared by requestGuildDetails and requestGuildMembersDetails; worldId is optional.
     */
    public static class GuildDetails {
        String gameCode;
        String worldId;

        String guildId;
    }

    /**
     * Input for requestExtraValue; worldId is optional.
     */
    public static class ExtraValueDetails {
        String gameCode;
        String worldId;

        String extraKey;
    }

    private static final String TAG = ProfileNetwork.class.getName();

    /**
     * Posts the tag as a JSON body straight to baseUrl, with no path appended as the other request
     * methods do; characterId is the only optional field.
     */
    public static void setTag(final String baseUrl, final TagDetails aDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "setTag");
        JSONObject params = new JSONObject();
        try
        {
            params.put("appCode", aDetails.appCode);
            params.put("tagCode", aDetails.tagCode);
            params.put("gameToken", aDetails.gameToken);
            params.put("playerId", aDetails.playerId);
            // TextUtils.isEmpty is true for both null and "", so either one keeps the key out of
            // the body entirely.
            if (!TextUtils.isEmpty(aDetails.characterId)) {
                params.put("characterId", aDetails.characterId);
            }
            params.put("joinedCountryCode", aDetails.joinedCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(baseUrl, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }

    /**
     * Sends appCode, playerId and the optional characterId as a string map in a GET to baseUrl
     * itself; the other TagDetails fields are ignored.
     */
    public static void getTag(final String baseUrl, final TagDetails aDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "getTag");
        Map<String, String> params = new HashMap<>();
        params.put("appCode", aDetails.appCode);
        params.put("playerId", aDetails.playerId);
        if (!TextUtils.isEmpty(aDetails.characterId)) {
            params.put("characterId", aDetails.characterId);
        }

        HttpAsyncTask task = new HttpAsyncTask(baseUrl, "GET");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }

    public static void requestCharacterDetails(final String baseUrl, final CharacterDetails aDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");
        // A baseUrl of "api" becomes "api/profile/v4/get"; nothing trims the base, so one ending
        // in a slash gives a double slash.
        String url = String.format("%s/profile/v4/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            // A null gameCode or playerId drops that key, since JSONObject.put with a null value
            // removes the mapping.
            params.put("gameCode", aDetails.gameCode);
            params.put("playerId", aDetails.playerId);
            if (!TextUtils.isEmpty(aDetails.worldId)) {
                params.put("worldId", aDetails.worldId);
            }
            if (!TextUtils.isEmpty(aDetails.characterId)) {
                params.put("characterId", aDetails.characterId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }

    /**
     * Posts gameCode, guildId and the optional worldId to the guild/get path under baseUrl.
     */
    public static void requestGuildDetails(final String baseUrl, final GuildDetails aDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");
        String url = String.format("%s/guild/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", aDetails.gameCode);
            params.put("guildId", aDetails.guildId);
            if (!TextUtils.isEmpty(aDetails.worldId)) {
                params.put("worldId", aDetails.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }

    /**
     * Same body as requestGuildDetails, sent to the guild/members/get path instead.
     */
    public static void requestGuildMembersDetails(final String baseUrl, final GuildDetails aDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");
        String url = String.format("%s/guild/members/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", aDetails.gameCode);
            params.put("guildId", aDetails.guildId);
            if (!TextUtils.isEmpty(aDetails.worldId)) {
                params.put("worldId", aDetails.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }

    /**
     * Posts gameCode, extraKey and the optional worldId to the extrakv/get path under baseUrl.
     */
    public static void requestExtraValue(final String baseUrl, final ExtraValueDetails aDetails, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestExtraValue");
        String url = String.format("%s/extrakv/get", baseUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", aDetails.gameCode);
            params.put("extraKey", aDetails.extraKey);
            if (!TextUtils.isEmpty(aDetails.worldId)) {
                params.put("worldId", aDetails.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The method returns void, so callers get the outcome only through the listener handed to
        // execute here.
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }
}
