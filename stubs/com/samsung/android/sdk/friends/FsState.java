// Stand-in for the Samsung Friends SDK's FsState, the annotation on its accessory states (1 attached, 2 detached, ...).
package com.samsung.android.sdk.friends;

public @interface FsState {
}
