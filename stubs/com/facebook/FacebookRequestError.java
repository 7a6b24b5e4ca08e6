// Stand-in for the Facebook SDK 3.x FacebookRequestError (com.facebook): the error of a Graph request,
// as the stand-in Request answers it (190 for a session that is not open, for example).
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // The SDK's text also includes the HTTP status, sub-error code and error type.
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
