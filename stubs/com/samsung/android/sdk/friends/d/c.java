// Stand-in for the Samsung Friends SDK's internal executor for calls to the device (d.c): the stand-in's device
// answers at once, so the calls run on the caller's thread.
package com.samsung.android.sdk.friends.d;

import java.util.concurrent.Executor;

public class c {
    public static Executor b() {
        return Runnable::run;
    }
}
