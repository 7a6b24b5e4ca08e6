// Stand-in for Kakao's SDK error codes (com.kakao.auth.ErrorCode): the codes this stand-in answers with, and the
// lookup of a code's constant. valueOf takes an Integer, so a call with an int code finds it.
package com.kakao.auth;

public enum ErrorCode {
    /**
     * The SDK has many more codes; valueOf gives null for others here.
     */
    INVALID_PARAM_CODE(-2),
    NOT_REGISTERED_USER_CODE(-101),
    ALREADY_REGISTERED_USER_CODE(-102),
    INVALID_TOKEN_CODE(-401);

    private final int errorCode;

    ErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static ErrorCode valueOf(Integer errorCode) {
        for (ErrorCode code : values()) {
            if (code.errorCode == errorCode) {
                return code;
            }
        }
        return null;
    }
}
