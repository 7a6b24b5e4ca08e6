// Stand-in for the Facebook SDK 3.x FacebookException (com.facebook): the error a login or a dialog
// reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
