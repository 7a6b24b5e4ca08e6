/*
 * Asks the forum server two questions through one shared GET helper. Each public method builds its
 * URL from the forumApiUrl constant and the game code. It then hands a ResultDataListener to
 * request, which unwraps the server's resultCode/resultData envelope and posts the outcome to the
 * main looper. The public listeners pick one field out of resultData and fall back to null or
 * false when it is absent.
 */
package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.Configuration;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The forum server's answers about the game's forums (GMC2 forumApiUrl): the official cafe's id,
 * and whether a guild has a forum. Listeners are called on the main thread.
 */
public class ForumGuild {
    private static final String TAG = ForumGuild.class.getName();

    public interface OfficialCafeIdListener {
        void onReceived(Result result, String cafeId);
    }

    public interface CheckGuildExistenceListener {
        void onReceived(Result result, boolean existGuild);
    }

    /**
     * GET forumApiUrl/cafe?gameCode= : resultCode 0 with resultData.cafeId.
     */
    public static void officialCafeId(final OfficialCafeIdListener listener) {
        request(Uri.parse(getForumApiUrl()).buildUpon().appendPath("cafe")
                .appendQueryParameter("gameCode", Configuration.getGameCode()), new ResultDataListener() {
            @Override
            public void onReceived(Result result, JSONObject resultData) {
                // Example: resultData {"cafeId":"12"} gives "12"; a failed call, which has null
                // resultData, gives null.
                listener.onReceived(result, resultData == null ? null : resultData.optString("cafeId", null));
            }
        });
    }

    /**
     * GET forumApiUrl/guild?gameCode=&guildId= : resultCode 0 with resultData.exist.
     */
    public static void checkGuildExistence(String guildId, final CheckGuildExistenceListener listener) {
        request(Uri.parse(getForumApiUrl()).buildUpon().appendPath("guild")
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .appendQueryParameter("guildId", guildId), new ResultDataListener() {
            @Override
            public void onReceived(Result result, JSONObject resultData) {
                // A failed call, or resultData without exist, reports false, so false alone does
                // not show that the server answered no.
                listener.onReceived(result, resultData != null && resultData.optBoolean("exist", false));
            }
        });
    }

    private interface ResultDataListener {
        void onReceived(Result result, JSONObject resultData);
    }

    private static String getForumApiUrl() {
        String url = SessionImpl.getInstance().getUrl("forumApiUrl");
        // null becomes empty so that Uri.parse, which throws on null, gets a string, and request
        // can report the missing constant with its own result.
        return url == null ? "" : url;
    }

    private static void request(Uri.Builder url, final ResultDataListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Answered through the handler even here, so a missing constant also arrives
        // asynchronously on the main thread, with code 65538.
        if (TextUtils.isEmpty(getForumApiUrl())) {
            Log.e(TAG, "forumApiUrl is null or empty");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(new Result(65538, "forumApiUrl is null or empty"), null);
                }
            });
            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(url.build().toString(), HttpAsyncTask.GET);
        task.addHeader("Accept", "application/json");
        task.execute((java.util.Map<String, String>) null, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                Result answer = result;
                JSONObject resultData = null;
                // A transport failure is passed on unchanged with null resultData; the body is
                // parsed only on success.
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A missing resultCode reads as -1 and counts as a server error. Example:
                        // {"resultCode":5,"resultMessage":"x"} becomes Result(65537, 5, "x") with
                        // null resultData.
                        if (json.optInt("resultCode", -1) == 0) {
                            resultData = json.optJSONObject("resultData");
                        } else {
                            answer = new Result(65537, json.optInt("resultCode", -1), json.optString("resultMessage"));
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON becomes code 196613 carrying the parser's
                        // message.
                        answer = new Result(196613, e.getMessage());
                    }
                }
                // Copied into final locals so the posted Runnable can capture them.
                final Result finalResult = answer;
                final JSONObject finalResultData = resultData;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(finalResult, finalResultData);
                    }
                });
            }
        });
    }
}
