// Stand-in for Kakao's SDK base callback (com.kakao.network.callback.ResponseCallback): a call's answer or failure.
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(T result);
}
