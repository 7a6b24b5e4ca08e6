// Stand-in for Kakao's SDK login types (com.kakao.auth.AuthType): by the talk app, the story app or the account.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK,
    KAKAO_STORY,
    KAKAO_ACCOUNT
}
