// Stand-in for the Facebook SDK 3.x Settings (com.facebook). The SDK loads this class to decide that
// the Facebook channel is present, and logs its version.
package com.facebook;

public final class Settings {
    private Settings() {
    }

    public static String getSdkVersion() {
        // A fixed string, not an SDK version number.
        return "3-stand-in";
    }
}
