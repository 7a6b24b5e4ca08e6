// Stand-in for the Samsung Friends SDK's internal manager (b.c), the FsManager that createInstance returns: it keeps
// the carrier, the connection to the device and the service ids, and passes on the accessories of those ids.
package com.samsung.android.sdk.friends.b;

import com.samsung.android.sdk.friends.FsManager;
import com.samsung.android.sdk.friends.a_2;
import com.samsung.android.sdk.friends.fsh.FshAccessory;

import java.util.List;

public class c extends FsManager {
    public final a_2<FshAccessory> a;
    public t b_3;
    public List<String> c;

    public c(a_2<FshAccessory> a) {
        this.a = a;
    }

    /** An accessory whose state the device reports reaches the listener when it belongs to one of the service ids. */
    public static void access$2900(c manager, FshAccessory accessory) {
        if (manager.c.contains(accessory.getCpServiceId()))
            manager.a.stateChanged(accessory, accessory.isAttached() ? 1 : 2);
    }

    @Override
    public void close() {
        b_3.disconnect();
        a.b();
    }
}
