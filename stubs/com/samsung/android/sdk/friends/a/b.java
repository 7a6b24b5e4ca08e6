// Stand-in for the Samsung Friends SDK's internal agent callback (a.b): the binder the accessory agent calls back on
// when an accessory's state changes. It hands the accessory to the manager's callback.
package com.samsung.android.sdk.friends.a;

import android.os.Bundle;

import com.samsung.android.mateservice.IAgentServiceCallback;
import com.samsung.android.sdk.friends.b.c;
import com.samsung.android.sdk.friends.fsh.FshAccessory;

public class b extends IAgentServiceCallback.Stub {
    private final c manager;

    private b(c manager) {
        this.manager = manager;
    }

    public static b a(c manager) {
        return new b(manager);
    }

    @Override
    public Bundle executeAction(int action, Bundle args) {
        manager.a.c.accept(new FshAccessory(args.getString("cpServiceId"), args.getString("accessoryId")));
        return null;
    }
}
