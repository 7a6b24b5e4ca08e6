// Stand-in for Kakao's SDK adapter (com.kakao.auth.KakaoAdapter) that an app hands to KakaoSDK.init. An adapter that
// gives no session config allows every login type.
package com.kakao.auth;

public abstract class KakaoAdapter {
    public ISessionConfig getSessionConfig() {
        return new ISessionConfig() {
            @Override
            public AuthType[] getAuthTypes() {
                return AuthType.values();
            }

            @Override
            public boolean isUsingWebviewTimer() {
                return false;
            }

            @Override
            public boolean isSaveFormData() {
                return true;
            }

            @Override
            public ApprovalType getApprovalType() {
                return ApprovalType.INDIVIDUAL;
            }
        };
    }

    public abstract IApplicationConfig getApplicationConfig();
}
