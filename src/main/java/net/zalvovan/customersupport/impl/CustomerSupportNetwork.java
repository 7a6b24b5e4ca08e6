/*
 * Builds the two HTTP calls to the "/v2/goodReview" path under baseUrl: a GET from
 * requestGoodReview and a POST from requestRewardGoodReview. Both send the gameToken header and
 * the same three parameters: channelCode fixed at "100", serviceCode from
 * Configuration.getGameCode(), and userKey. HttpAsyncTask runs the request, and the result reaches
 * the caller's listener.
 */
package net.zalvovan.customersupport.impl;

import java.util.HashMap;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.core.HttpAsyncTask;

class CustomerSupportNetwork {
    private static final String TAG = CustomerSupportNetwork.class.getName();

    public static void requestGoodReview(String baseUrl, String userKey, String gameToken,
            HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer sb = new StringBuffer();
        // baseUrl is joined as given, so a baseUrl ending in "/" produces "//v2/goodReview".
        sb.append(baseUrl).append("/v2/goodReview");

        Log.d(TAG, "requestGoodReview");

        HttpAsyncTask task = new HttpAsyncTask(sb.toString(), "GET");
        task.addHeader("gameToken", gameToken);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelCode", "100");
        params.put("serviceCode", Configuration.getGameCode());
        params.put("userKey", userKey);
        task.execute(params, listener);
    }

    public static void requestRewardGoodReview(String baseUrl, String userKey, String gameToken,
            HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer sb = new StringBuffer();
        sb.append(baseUrl).append("/v2/goodReview");
        Log.d(TAG, "requestRewardGoodReview");

        // Same path, header and parameters as requestGoodReview; only the HTTP method differs.
        HttpAsyncTask task = new HttpAsyncTask(sb.toString(), "POST");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userKey", userKey);
        params.put("channelCode", "100");
        params.put("serviceCode", Configuration.getGameCode());
        task.addHeader("gameToken", gameToken);

        task.execute(params, listener);
    }

}
