/*
 * Sends the Google mapping request as a POST whose url is the base url plus a path taken from the
 * session's url table, or /google/mapping when that entry is empty. The request carries five
 * string parameters and an Accept: application/json header, and HttpAsyncTask runs it and reports
 * the outcome to the caller's listener.
 */
package com.zalvovan.googleplus;

import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import net.zalvovan.impl.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class GooglePlusNetworkManager {
    private static final String TAG = GooglePlusNetworkManager.class.getName();

    private static final String PATH_GOOGLE_MAPPING = "/google/mapping";

    public static void googleMapping(String url, String playerID, String gameCode, String gameToken,String plusScopeKey, String gameScopeKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request googleMapping");

        String path = SessionImpl.getInstance().getUrl("googleGoogleMappingPath");
        if (TextUtils.isEmpty(path)) {
            path = PATH_GOOGLE_MAPPING;
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(makeUrl(url, path), "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        Map<String, String> param = new HashMap<>();
        param.put("gameCode", gameCode);
        param.put("playerId", playerID);
        param.put("gameToken", gameToken);
        param.put("plusScopeKey", plusScopeKey);
        param.put("gameScopeKey", gameScopeKey);

        httpAsyncTask.execute(param, listener);
    }

    private static String makeUrl(String baseUrl, String path) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        String[] pathArray = path.split("/");
        for (String _path : pathArray) {
            builder.appendPath(_path);
        }
        return builder.build().toString();
    }
}
