// Stand-in for Kakao's SDK session config (com.kakao.auth.ISessionConfig): the login types a session allows.
package com.kakao.auth;

public interface ISessionConfig {
    AuthType[] getAuthTypes();

    boolean isUsingWebviewTimer();

    boolean isSaveFormData();

    ApprovalType getApprovalType();
}
