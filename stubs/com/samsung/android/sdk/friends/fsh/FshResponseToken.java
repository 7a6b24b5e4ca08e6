// Stand-in for the Samsung Friends SDK's FshResponseToken: the device's answer to a token request.
package com.samsung.android.sdk.friends.fsh;

public class FshResponseToken extends FshResponse {
    private final String mToken;
    private final long mExpirationTime;

    public FshResponseToken(String accessoryId, @FshResponseCode int responseStatus, String token, long expirationTime) {
        super(accessoryId, responseStatus);
        this.mToken = token;
        this.mExpirationTime = expirationTime;
    }

    public String getToken() {
        return mToken;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }
}
