// Stand-in for the Facebook SDK 4.x FacebookSdk (com.facebook): the SDK's settings. The stand-in SDK
// needs no start-up, so it is always initialized; it sends no data anywhere, so the data processing
// options change nothing. The debug setting is kept.
package com.facebook;

public final class FacebookSdk {
    private static volatile boolean debugEnabled;

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }

    public static boolean isInitialized() {
        // The SDK answers false until sdkInitialize has run.
        return true;
    }
}
