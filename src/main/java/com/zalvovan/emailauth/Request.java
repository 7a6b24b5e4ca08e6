/*
 * Mutable fields that the caller fills before EmailAuth.execute reads them.
 */
package com.zalvovan.emailauth;

/**
 * What EmailAuth.execute does: the action (21 signs in with the e-mail account, 22 opens its
 * settings) and the callback that receives the outcome.
 */
public class Request {
    public int action;
    public Callback callback;
}
