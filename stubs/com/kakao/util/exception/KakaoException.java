// Stand-in for Kakao's SDK exception (com.kakao.util.exception.KakaoException): a message and the kind of failure.
package com.kakao.util.exception;

/**
 * A message-only exception counts as UNSPECIFIED_ERROR; isCancledOperation is true only for
 * CANCELED_OPERATION.
 */
public class KakaoException extends RuntimeException {
    public enum ErrorType {
        CANCELED_OPERATION,
        MISS_CONFIGURATION,
        AUTHORIZATION_FAILED,
        UNSPECIFIED_ERROR
    }

    private final ErrorType errorType;

    public KakaoException(String message) {
        this(ErrorType.UNSPECIFIED_ERROR, message);
    }

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public boolean isCancledOperation() {
        return errorType == ErrorType.CANCELED_OPERATION;
    }
}
