// Stand-in for the Samsung Friends SDK's internal logger (f.d).
package com.samsung.android.sdk.friends.f;

import android.util.Log;

public class d {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
