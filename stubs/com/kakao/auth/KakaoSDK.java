// Stand-in for Kakao's SDK entry (com.kakao.auth.KakaoSDK): init keeps the app's adapter, a later init with another
// adapter takes its place, and the current session is made on the first init.
package com.kakao.auth;

public class KakaoSDK {
    private static KakaoAdapter adapter;

    public static class AlreadyInitializedException extends RuntimeException {
        public AlreadyInitializedException(String message) {
            super(message);
        }
    }

    public static void init(KakaoAdapter kakaoAdapter) {
        if (kakaoAdapter == adapter) {
            throw new AlreadyInitializedException("already initialized with this adapter");
        }
        adapter = kakaoAdapter;
        Session.createCurrentSession();
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
