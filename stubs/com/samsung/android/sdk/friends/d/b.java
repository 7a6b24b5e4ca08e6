// Stand-in for the Samsung Friends SDK's internal main-thread executor (d.b): the listener's callbacks and the
// responses to requests run on the main looper.
package com.samsung.android.sdk.friends.d;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class b {
    public static Executor b() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
