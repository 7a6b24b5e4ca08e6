// Stand-in for Kakao's SDK callback of calls made for the signed-in user (com.kakao.auth.ApiResponseCallback): adds
// the closed-session and not-signed-up answers.
package com.kakao.auth;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public abstract class ApiResponseCallback<T> extends ResponseCallback<T> {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();
}
