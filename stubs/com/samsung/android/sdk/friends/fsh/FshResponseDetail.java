// Stand-in for the Samsung Friends SDK's FshResponseDetail, the detail a response may carry (FshResponse leaves it null).
package com.samsung.android.sdk.friends.fsh;

public class FshResponseDetail {
}
