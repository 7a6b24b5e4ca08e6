// Stand-in for Naver login's OAuthLogin (com.nhn.android.naverlogin): Naver login and Naver's profile
// API. The SDK loads this class to decide that the Naver channel is present. No Naver server is called
// and no login screen is shown: a login signs in the one user of this device at once, with tokens made
// from the client id and the time of issue, and runs the handler on the main thread. requestApi answers
// as the profile API does: the user's profile (id made from the client id) for the current access
// token, result code 024 (authentication failed) for any other token. A refresh gives a new access
// token while the refresh token is valid; logout ends both.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.util.UUID;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String accessToken;
    private String refreshToken;
    private long expiresAt;

    public static OAuthLogin getInstance() {
        return instance;
    }

    /**
     * Only the client id is kept: the secret, client name and callback path are ignored, whereas
     * Naver's init keeps them for its token requests.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName, String callbackPath) {
        this.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean isSuccess;
        synchronized (this) {
            isSuccess = clientId != null;
            if (isSuccess) {
                refreshToken = token("refresh");
                accessToken = token("access");
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(isSuccess);
            }
        });
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized String getRefreshToken(Context context) {
        return refreshToken;
    }

    /** When the access token expires, in seconds since the epoch. */
    public synchronized long getExpiresAt(Context context) {
        return expiresAt;
    }

    /** Only a login before init fails, and it has no error code of its own. */
    public OAuthErrorCode getLastErrorCode(Context context) {
        return null;
    }

    public synchronized String refreshAccessToken(Context context) {
        if (refreshToken == null) {
            return null;
        }
        accessToken = token("access");
        return accessToken;
    }

    /**
     * The url is ignored, so every call gets the profile answer, whereas Naver's requestApi sends
     * a request to the given url.
     */
    public synchronized String requestApi(Context context, String accessToken, String url) {
        if (accessToken == null || !accessToken.equals(this.accessToken)) {
            return profile("024", "Authentication failed", "", "", "", "", "");
        }
        String id = Long.toString(UUID.nameUUIDFromBytes(("user:" + clientId).getBytes()).getMostSignificantBits()
                & Long.MAX_VALUE);
        return profile("00", "success", id, UUID.nameUUIDFromBytes(id.getBytes()).toString(), "n" + id + "@example.com",
                "Naver user " + id, "U");
    }

    public synchronized void logout(Context context) {
        accessToken = null;
        refreshToken = null;
    }

    /** The profile API's XML answer; every field is there, empty when there is no user. */
    private static String profile(String resultCode, String message, String id, String encId, String email,
                                  String nickname, String gender) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data><result><resultcode>" + resultCode + "</resultcode>"
                + "<message>" + message + "</message></result><response>"
                + "<email>" + email + "</email><nickname>" + nickname + "</nickname><enc_id>" + encId + "</enc_id>"
                + "<profile_image></profile_image><gender>" + gender + "</gender><id>" + id + "</id>"
                + "</response></data>";
    }

    private String token(String kind) {
        long issuedAt = System.currentTimeMillis();
        expiresAt = issuedAt / 1000 + 3600;
        return UUID.nameUUIDFromBytes((kind + ":" + clientId + ":" + issuedAt + ":" + System.nanoTime()).getBytes())
                .toString();
    }
}
