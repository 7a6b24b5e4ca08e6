// Stand-in for Naver login's OAuthLoginHandler (com.nhn.android.naverlogin): the callback of a login,
// run on the main thread.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean isSuccess);
}
