// Stand-in for Kakao's SDK callback of logging out (com.kakao.usermgmt.callback.LogoutResponseCallback).
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
