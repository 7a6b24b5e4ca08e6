// Stand-in for Google sign-in's GoogleSignInStatusCodes (com.google.android.gms.auth.api.signin): the
// status codes a sign-in fails with.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    /** No account is signed in, so the user must sign in through the sign-in screen. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The user left the sign-in screen without signing in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
