// Stand-in for Kakao's SDK callback of unlinking the user from the app (com.kakao.usermgmt.callback.UnLinkResponseCallback):
// success gives the unlinked user's id. Unlinking answers only success, a closed session or not signed up.
package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.network.ErrorResult;

public abstract class UnLinkResponseCallback extends ApiResponseCallback<Long> {
    @Override
    public void onFailure(ErrorResult errorResult) {
    }
}
