// Stand-in for Google Play services' GooglePlayServicesRepairableException
// (com.google.android.gms.common): Play services need an update or repair by the user.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message + ": " + connectionStatusCode);
    }
}
