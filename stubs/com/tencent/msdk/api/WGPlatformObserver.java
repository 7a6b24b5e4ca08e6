// Stand-in for Tencent MSDK's WGPlatformObserver (com.tencent.msdk.api): what MSDK reports to the app.
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
    String OnCrashExtMessageNotify();

    void OnFeedbackNotify(int flag, String desc);

    void OnLocationGotNotify(LocationRet ret);

    void OnLocationNotify(RelationRet ret);

    void OnLoginNotify(LoginRet ret);

    void OnRelationNotify(RelationRet ret);

    void OnShareNotify(ShareRet ret);

    void OnWakeupNotify(WakeupRet ret);
}
