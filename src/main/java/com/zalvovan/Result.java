/*
 * Subclasses the SDK result only to give it this name. Each constructor passes its arguments
 * unchanged to the matching parent constructor, so both names behave the same.
 */
package com.zalvovan;

/**
 * The outcome of a call of the newer generation. It is the SDK's one result, net.zalvovan.Result
 * (code 0 is success, the domain, the message, the detail code), under the name the com.zalvovan
 * files use; being one, it can be handed to the session's listeners, which take that type.
 */
public class Result extends net.zalvovan.Result {

    public Result(int code, String message) {
        super(code, message);
    }

    public Result(String domain, int code, String message) {
        super(domain, code, message);
    }

    public Result(int code, int detailCode, String message) {
        super(code, detailCode, message);
    }
}
