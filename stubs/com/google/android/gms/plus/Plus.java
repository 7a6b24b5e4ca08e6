// Stand-in for Google Play services' Plus (com.google.android.gms.plus). The SDK loads this class to
// decide that the Google channel is present, and calls nothing on it.
package com.google.android.gms.plus;

public final class Plus {
    private Plus() {
    }
}
