// Stand-in for the Facebook SDK 3.x SessionState (com.facebook): the states a Session reports to its
// callbacks. The stand-in Session reports OPENED, OPENED_TOKEN_UPDATED, CLOSED and CLOSED_LOGIN_FAILED.
package com.facebook;

/**
 * The SDK's CREATED, CREATED_TOKEN_LOADED and OPENING are missing.
 */
public enum SessionState {
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
