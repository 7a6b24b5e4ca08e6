// Stand-in for the Samsung Friends SDK's FsError, the annotation on its error codes.
package com.samsung.android.sdk.friends;

public @interface FsError {
}
