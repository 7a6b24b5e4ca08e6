// Stand-in for Naver login's OAuthLoginDefine (com.nhn.android.naverlogin): the login's settings. The
// stand-in calls no server, so the timeout (in milliseconds) is kept but never runs out.
package com.nhn.android.naverlogin;

public class OAuthLoginDefine {
    public static int TIMEOUT = 10000;
}
