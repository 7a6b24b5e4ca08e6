// Stand-in for Google Play services' Auth (com.google.android.gms.auth.api). The SDK loads this class by
// name to decide that Google sign-in is present, and calls nothing on it.
package com.google.android.gms.auth.api;

/**
 * None of the real Auth's API fields, such as GOOGLE_SIGN_IN_API, is here.
 */
public final class Auth {
    private Auth() {
    }
}
