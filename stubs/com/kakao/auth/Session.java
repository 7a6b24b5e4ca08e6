// Stand-in for Kakao's SDK login session (com.kakao.auth.Session). There is no Kakao account or login screen here:
// open() signs in at once as the user that the app key (meta-data com.kakao.sdk.AppKey) and the package name make,
// with tokens made from that user and a count of the tokens issued. The tokens are kept in the app's preferences, so
// the next start finds the session open; close() (logout, unlink) drops them. Listeners are told on the main looper.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kakao.util.exception.KakaoException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final String APP_KEY = "com.kakao.sdk.AppKey";

    private static Session currentSession;

    private final List<ISessionCallback> callbacks = new CopyOnWriteArrayList<ISessionCallback>();

    static void createCurrentSession() {
        if (currentSession == null) {
            currentSession = new Session();
        }
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    private Context getContext() {
        return KakaoSDK.getAdapter().getApplicationConfig().getApplicationContext();
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("com.kakao.auth.Session", Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return getPreferences().getString("accessToken", null);
    }

    public String getRefreshToken() {
        return getPreferences().getString("refreshToken", null);
    }

    public boolean isOpened() {
        return getAccessToken() != null;
    }

    // Only a refresh token is left: implicitOpen can issue a new access token from it.
    public boolean isOpenable() {
        return !isOpened() && getRefreshToken() != null;
    }

    public boolean isClosed() {
        return !isOpened() && !isOpenable();
    }

    // The app key here is always the app's own, never a project's.
    public boolean isProjectLogin() {
        return false;
    }

    public AuthType[] getAuthTypes() {
        return KakaoSDK.getAdapter().getSessionConfig().getAuthTypes();
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public void open(AuthType authType, Activity activity) {
        // authType and activity are not used: the SDK would use them to choose and start the login
        // screen.
        Context context = getContext();
        String appKey = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appKey = metaData == null ? null : metaData.getString(APP_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(appKey)) {
            notifyOpenFailed(new KakaoException(KakaoException.ErrorType.MISS_CONFIGURATION, APP_KEY + " is not set"));
            return;
        }
        // Made only from the app key and package name, so every device and account running the app
        // signs in as the same user; the mask keeps it non-negative.
        long userId = UUID.nameUUIDFromBytes((appKey + "|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
        getPreferences().edit().putLong("userId", userId).putString("refreshToken", makeToken("refresh", userId)).apply();
        issueAccessToken(userId);
    }

    public void implicitOpen() {
        if (getRefreshToken() == null) {
            notifyOpenFailed(new KakaoException(KakaoException.ErrorType.AUTHORIZATION_FAILED, "no refresh token"));
            return;
        }
        // The new access token is made locally; the SDK would trade the refresh token with Kakao's
        // server, which can refuse it.
        issueAccessToken(getPreferences().getLong("userId", 0));
    }

    // open() signs in without a login screen, so no activity result belongs to the session.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    // Stand-in internals for the other stand-in classes: the signed-in user, and closing the session.
    public long getUserId() {
        return isOpened() ? getPreferences().getLong("userId", 0) : 0;
    }

    public void close() {
        getPreferences().edit().remove("accessToken").remove("refreshToken").apply();
    }

    private String makeToken(String kind, long userId) {
        int count = getPreferences().getInt("tokenCount", 0) + 1;
        getPreferences().edit().putInt("tokenCount", count).apply();
        return UUID.nameUUIDFromBytes((kind + "|" + userId + "|" + count).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private void issueAccessToken(long userId) {
        getPreferences().edit().putString("accessToken", makeToken("access", userId)).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : callbacks) {
                    callback.onSessionOpened();
                }
            }
        });
    }

    private void notifyOpenFailed(final KakaoException exception) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : callbacks) {
                    callback.onSessionOpenFailed(exception);
                }
            }
        });
    }
}
