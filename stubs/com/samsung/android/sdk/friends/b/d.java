// Stand-in for the Samsung Friends SDK's internal answer to initialization (b.d): of the accessories the device
// reports, the ones of the manager's service ids go to the listener's onInitialized.
package com.samsung.android.sdk.friends.b;

import com.samsung.android.sdk.friends.fsh.FshAccessory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class d {
    public static Consumer<List<FshAccessory>> a(c manager) {
        return accessoryList -> {
            List<FshAccessory> found = new ArrayList<>();
            for (FshAccessory accessory : accessoryList)
                if (manager.c.contains(accessory.getCpServiceId()))
                    found.add(accessory);
            manager.a.initialized(found);
        };
    }
}
