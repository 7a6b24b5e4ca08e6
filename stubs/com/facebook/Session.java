// Stand-in for the Facebook SDK 3.x Session (com.facebook): the Facebook login of the SDK's Facebook
// channel. No Facebook service is called and no login screen is shown: opening a session signs in the
// one user of this device at once, with an access token made from the app id (manifest meta-data
// com.facebook.sdk.ApplicationId, as the SDK reads it) and the time of issue. The token and the granted
// permissions are kept in shared preferences, as the SDK's token cache keeps them, so an open without
// login UI finds them later. State changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        /**
         * The activity is ignored, where the SDK starts its login screen from it.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static final String TOKEN_CACHE = "com.facebook.Session.tokenCache";

    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private String accessToken;

    /**
     * Only openActiveSession makes sessions here, where the SDK's Session(Context) constructor is
     * public.
     */
    private Session(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Returns nothing, where the SDK's openActiveSession returns the Session, or null when no
     * token is cached and login UI is not allowed.
     */
    public static void openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        openActiveSession(activity, allowLoginUI, null, callback);
    }

    /**
     * Opens from the token cache when it holds a token for this app id; otherwise, when login UI is
     * allowed, signs the user in with a new token. Without an app id, or with neither a cached token
     * nor login UI, the callback gets CLOSED_LOGIN_FAILED with the reason.
     */
    public static void openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                         StatusCallback callback) {
        Context context = activity.getApplicationContext();
        Session session = new Session(context, applicationIdOf(context));
        if (callback != null) {
            session.callbacks.add(callback);
        }
        if (TextUtils.isEmpty(session.applicationId)) {
            session.post(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookException("No application id in the meta-data com.facebook.sdk.ApplicationId"));
            return;
        }

        SharedPreferences cache = session.tokenCache();
        String cachedToken = cache.getString("token", null);
        if (cachedToken == null && !allowLoginUI) {
            session.post(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookException("No cached token, and the login UI is not allowed"));
            return;
        }

        if (cachedToken == null) {
            session.accessToken = UUID.nameUUIDFromBytes(
                    (session.applicationId + ":" + System.currentTimeMillis()).getBytes()).toString();
        } else {
            session.accessToken = cachedToken;
            session.permissions.addAll(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
        }
        if (permissions != null) {
            session.grant(permissions);
        }
        session.save();
        activeSession = session;
        session.post(SessionState.OPENED, null);
    }

    /**
     * Returns nothing, where the SDK's onActivityResult returns whether it handled the result.
     */
    public void onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        // This stand-in's login starts no activity, so no activity result is its own.
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The user grants the permissions asked for; the callbacks get OPENED_TOKEN_UPDATED. */
    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (!isOpened()) {
            throw new UnsupportedOperationException(
                    "Session: new permissions requested for a session that is not open.");
        }
        grant(newPermissionsRequest.permissions);
        save();
        post(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    public void closeAndClearTokenInformation() {
        tokenCache().edit().clear().apply();
        accessToken = null;
        permissions.clear();
        post(SessionState.CLOSED, null);
    }

    /** The app-scoped id of this device's user: the same for every session of one app id. */
    String userId() {
        return Long.toString(UUID.nameUUIDFromBytes(("user:" + applicationId).getBytes()).getMostSignificantBits()
                & Long.MAX_VALUE);
    }

    private void grant(List<String> requested) {
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    private SharedPreferences tokenCache() {
        return context.getSharedPreferences(TOKEN_CACHE + "." + applicationId, Context.MODE_PRIVATE);
    }

    private void save() {
        tokenCache().edit().putString("token", accessToken)
                .putString("permissions", TextUtils.join(",", permissions)).apply();
    }

    private void post(final SessionState state, final Exception exception) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    private static String applicationIdOf(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object applicationId = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
            return applicationId == null ? null : applicationId.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
