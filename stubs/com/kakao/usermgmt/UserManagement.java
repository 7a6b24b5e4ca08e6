// Stand-in for Kakao's SDK user management (com.kakao.usermgmt.UserManagement): signing the session's user up to the
// app, the same sign-up the game API makes.
package com.kakao.usermgmt;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.game.GameAPI;

import java.util.Map;

public class UserManagement {
    public static void requestSignup(ApiResponseCallback<Long> callback, Map<String, String> properties) {
        GameAPI.requestSignUp(callback, properties);
    }
}
