/*
 * The single method EmailAuth calls with the outcome of a request.
 */
package com.zalvovan.emailauth;

public interface Callback {
    void onReceived(Response response);
}
