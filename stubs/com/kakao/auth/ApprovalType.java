// Stand-in for Kakao's SDK approval type of a session config (com.kakao.auth.ApprovalType).
package com.kakao.auth;

public enum ApprovalType {
    /**
     * The SDK also has PROJECT; only INDIVIDUAL exists here.
     */
    INDIVIDUAL
}
