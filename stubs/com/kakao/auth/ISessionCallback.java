// Stand-in for Kakao's SDK session listener (com.kakao.auth.ISessionCallback).
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
