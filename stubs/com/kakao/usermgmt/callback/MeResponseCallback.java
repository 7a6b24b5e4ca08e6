// Stand-in for Kakao's SDK callback of the signed-in user's profile (com.kakao.usermgmt.callback.MeResponseCallback).
// The profile request answers only success, a closed session or not signed up, so a failure is left to the caller.
package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback extends ApiResponseCallback<UserProfile> {
    @Override
    public void onFailure(ErrorResult errorResult) {
    }
}
