// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome of
// connecting to Play services, and its codes. The stand-in Play services always connect, so none is
// ever made; its methods answer as a result without a resolution would.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        // Fixed at SUCCESS; a real ConnectionResult gives the error code it was created with.
        return SUCCESS;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
