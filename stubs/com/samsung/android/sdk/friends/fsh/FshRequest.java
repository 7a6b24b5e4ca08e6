// Stand-in for the Samsung Friends SDK's FshRequest: a request to the device whose answer reaches the listener on the
// main thread.
package com.samsung.android.sdk.friends.fsh;

import com.samsung.android.sdk.friends.d.b;

import java.util.function.Supplier;

public class FshRequest<T> {
    private final Supplier<T> mCall;

    FshRequest(Supplier<T> call) {
        this.mCall = call;
    }

    public void enqueue(FshAccessory.FshAccessoryListener<T> listener) {
        b.b().execute(() -> listener.onResponse(mCall.get()));
    }
}
