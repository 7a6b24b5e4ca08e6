// Stand-in for Naver login's OAuthErrorCode (com.nhn.android.naverlogin.data): why a login failed.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    /**
     * Naver's enum has many more codes, NONE among them.
     */
    CLIENT_USER_CANCEL
}
