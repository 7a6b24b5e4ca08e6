// Stand-in for Tencent COSDK's COSDKListener (com.tencent.cosdk.api): what COSDK reports to the app.
package com.tencent.cosdk.api;

public interface COSDKListener {
    void OnLoginNotify(LoginRet ret);

    void OnLogoutNotify(LogoutRet ret);

    void OnPageClosed(PageRet ret);

    void OnPayNotify(PayRet ret);
}
