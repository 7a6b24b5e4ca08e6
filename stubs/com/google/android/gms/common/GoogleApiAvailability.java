// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common). The
// stand-in Play services are part of the app, so they are always available: there is no error to
// notify, none the user could fix and no error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public void showErrorNotification(Context context, int errorCode) {
    }

    public boolean isUserResolvableError(int errorCode) {
        // Always false here, even for SERVICE_MISSING or SERVICE_VERSION_UPDATE_REQUIRED, which
        // the real class counts as user-resolvable.
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
