// Stand-in for the old Kakao API's KakaoResponseHandler (com.kakao.api): the callback of a Kakao call.
// The stand-in Kakao calls onStart when a call starts and then onComplete or onError on the main thread.
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
    public KakaoResponseHandler(Context context) {
    }

    protected void onStart() {
    }

    protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
