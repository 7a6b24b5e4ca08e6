// Stand-in for the Samsung Friends SDK's FshAccessory: an accessory of a service, attached while the device
// (com.samsung.android.sdk.friends.b.t) has it, whose token request the device answers.
package com.samsung.android.sdk.friends.fsh;

import com.samsung.android.sdk.friends.b.t;

public class FshAccessory {
    private final String mCpServiceId;
    private final String mAccessoryId;

    public FshAccessory(String cpServiceId, String accessoryId) {
        this.mCpServiceId = cpServiceId;
        this.mAccessoryId = accessoryId;
    }

    public String getCpServiceId() {
        return mCpServiceId;
    }

    public String getAccessoryId() {
        return mAccessoryId;
    }

    public boolean isAttached() {
        return t.isAttached(mAccessoryId);
    }

    public FshRequest<FshResponseToken> getToken() {
        return new FshRequest<>(() -> t.token(this));
    }

    public interface FshAccessoryListener<T> {
        void onResponse(T response);
    }
}
