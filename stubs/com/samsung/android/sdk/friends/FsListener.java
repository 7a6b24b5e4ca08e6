// Stand-in for the Samsung Friends SDK's FsListener: what the SDK tells the app about its accessories.
package com.samsung.android.sdk.friends;

import java.util.List;

public interface FsListener<T> {
    void onInitialized(List<T> accessoryList);

    void onError(@FsError int errorCode);

    void onAccessoryStateChanged(T changedAccessory, @FsState int state);
}
