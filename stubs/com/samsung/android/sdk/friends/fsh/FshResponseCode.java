// Stand-in for the Samsung Friends SDK's FshResponseCode, the annotation on response codes (1 is success).
package com.samsung.android.sdk.friends.fsh;

public @interface FshResponseCode {
}
