// Stand-in for Kakao's SDK callback of story calls (com.kakao.kakaostory.callback.StoryResponseCallback): adds the
// answer for a user without a story account.
package com.kakao.kakaostory.callback;

import com.kakao.auth.ApiResponseCallback;

public abstract class StoryResponseCallback<T> extends ApiResponseCallback<T> {
    public abstract void onNotKakaoStoryUser();
}
