/*
 * A plain holder that EmailAuth fills from a result's code and message.
 */
package com.zalvovan.emailauth;

/**
 * The outcome of an EmailAuth request: resultCode 0 is success, otherwise the SDK's result code.
 */
public class Response {
    public int resultCode;
    public String resultMessage;
}
