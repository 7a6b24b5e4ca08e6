// Stand-in for Kakao's SDK callback of talk calls (com.kakao.kakaotalk.callback.TalkResponseCallback): adds the answer
// for a user without the talk service. A failure is left to the caller.
package com.kakao.kakaotalk.callback;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.network.ErrorResult;

public abstract class TalkResponseCallback<T> extends ApiResponseCallback<T> {
    public abstract void onNotKakaoTalkUser();

    @Override
    public void onFailure(ErrorResult errorResult) {
    }
}
