/*
 * Reuses the net.zalvovan.core task for all transport and swaps only the listener type. Each
 * execute overload converts its listener and passes the map or JSON params on unchanged.
 */
package com.zalvovan.network;

import com.zalvovan.Result;

import java.util.Map;

import org.json.JSONObject;

/**
 * The HTTP task of the newer generation: net.zalvovan.core.HttpAsyncTask (the session's headers
 * and cookies, the NetworkExtensionCache headers, OkHttp, the latency sampling), with a listener
 * that receives com.zalvovan.Result.
 */
public class HttpAsyncTask extends net.zalvovan.core.HttpAsyncTask {

    public HttpAsyncTask(String url, String method) {
        super(url, method);
    }

    public void execute(Map<String, String> param, HttpAsyncTaskListener listener) {
        super.execute(param, toNetListener(listener));
    }

    public void execute(JSONObject param, HttpAsyncTaskListener listener) {
        super.execute(param, toNetListener(listener));
    }

    /**
     * Package-private so ChannelNetwork can adapt listeners too. A null listener gives null;
     * otherwise a wrapper copies domain, code and message into a com.zalvovan.Result and passes
     * the body through unchanged.
     */
    static net.zalvovan.core.HttpAsyncTask.HttpAsyncTaskListener toNetListener(final HttpAsyncTaskListener listener) {
        if (listener == null) {
            return null;
        }

        return new net.zalvovan.core.HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(net.zalvovan.Result result, String body) {
                listener.onReceive(new Result(result.getDomain(), result.getCode(), result.getMessage()), body);
            }
        };
    }

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String body);
    }
}
