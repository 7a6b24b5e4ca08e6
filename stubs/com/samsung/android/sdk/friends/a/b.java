// Stand-in for the Samsung Friends SDK's internal agent callback (a.b): the binder the accessory agent calls back on
// when an accessory's state changes. FsManager hands it to the connection (b.t), which here tells the manager's
// carrier itself, so no call reaches this binder and it does nothing.
package com.samsung.android.sdk.friends.a;

import android.os.Bundle;

import com.samsung.android.mateservice.IAgentServiceCallback;
import com.samsung.android.sdk.friends.b.c;

public class b extends IAgentServiceCallback.Stub {
    private b() {
    }

    public static b a(c manager) {
        return new b();
    }

    @Override
    public Bundle executeAction(int action, Bundle args) {
        return null;
    }
}
