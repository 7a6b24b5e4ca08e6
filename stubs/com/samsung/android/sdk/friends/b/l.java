// Stand-in for the Samsung Friends SDK's internal initialize call (b.l): connects the manager to the device and hands
// what the device reports to the carrier's answer.
package com.samsung.android.sdk.friends.b;

public class l {
    public static Runnable a(c manager) {
        return () -> manager.a.b.accept(manager.b_3.connect());
    }
}
