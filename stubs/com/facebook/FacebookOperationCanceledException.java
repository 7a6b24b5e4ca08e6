// Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException (com.facebook): a login or a
// dialog the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
