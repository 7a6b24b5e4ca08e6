// Stand-in for the old Kakao API's Kakao (com.kakao.api): Kakao login, profile, friends, link messages
// and stories. The SDK loads this class to decide that the Kakao channel is present. No Kakao server is
// called and no login screen is shown: login signs in the one user of this device at once, with tokens
// made from the client id and the time of issue, handed to the token listener as the SDK hands them.
// The user's id is made from the client id; the friends are what a test hands in (setFriends). Every
// call but login needs the tokens, and answers on the main thread: onComplete with the result, or
// onError 401 without tokens.
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
    public interface KakaoTokenListener {
        void onSetTokens(String accessToken, String refreshToken);
    }

    private static JSONArray appFriends = new JSONArray();
    private static JSONArray otherFriends = new JSONArray();
    private static int storyCount;

    private final String clientId;
    private KakaoTokenListener tokenListener;
    private String accessToken;
    private String refreshToken;

    public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
            throw new IllegalArgumentException("clientId and clientSecret are required");
        }
        this.clientId = clientId;
    }

    /** The user's friends who play this app, and those who don't; each with user_id and nickname. */
    public static synchronized void setFriends(JSONArray appFriendList, JSONArray otherFriendList) {
        appFriends = appFriendList;
        otherFriends = otherFriendList;
    }

    public void setTokenListener(KakaoTokenListener listener) {
        tokenListener = listener;
    }

    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        if (tokenListener != null) {
            tokenListener.onSetTokens(accessToken, refreshToken);
        }
    }

    public boolean hasTokens() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    public void login(Activity activity, KakaoResponseHandler handler) {
        long issuedAt = System.currentTimeMillis();
        setTokens(token("access", issuedAt), token("refresh", issuedAt));
        try {
            complete(handler, new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken));
        } catch (JSONException e) {
            fail(handler, 500, e.getMessage());
        }
    }

    /** Without a login screen, authorizing is logging in. */
    public void authorize(KakaoResponseHandler handler) {
        login(null, handler);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                 KakaoResponseHandler handler) {
        // This stand-in's login starts no activity, so no activity result is its own.
    }

    public void logout(KakaoResponseHandler handler) {
        if (checkTokens(handler)) {
            setTokens(null, null);
            complete(handler, new JSONObject());
        }
    }

    public void unregister(KakaoResponseHandler handler) {
        if (checkTokens(handler)) {
            JSONObject result = user();
            setTokens(null, null);
            complete(handler, result);
        }
    }

    public void localUser(KakaoResponseHandler handler) {
        if (checkTokens(handler)) {
            complete(handler, user());
        }
    }

    public void friends(KakaoResponseHandler handler) {
        if (checkTokens(handler)) {
            try {
                synchronized (Kakao.class) {
                    complete(handler, new JSONObject().put("app_friends_info", new JSONArray(appFriends.toString()))
                            .put("friends_info", new JSONArray(otherFriends.toString())));
                }
            } catch (JSONException e) {
                fail(handler, 500, e.getMessage());
            }
        }
    }

    /** Sends to a friend of the user; to anyone else it fails with 400. */
    public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId,
                                Map<String, Object> params) {
        if (checkTokens(handler)) {
            if (!isFriend(receiverId)) {
                fail(handler, 400, "not a friend: " + receiverId);
                return;
            }
            try {
                complete(handler, new JSONObject().put("receiver_id", receiverId).put("template_id", templateId));
            } catch (JSONException e) {
                fail(handler, 500, e.getMessage());
            }
        }
    }

    /**
     * Starts the story activity with the image and a media path naming a file in the cache directory
     * (nothing reads it, so none is written; the app's activity sets the text itself); the activity
     * posts the story. The handler hears only a failure to start.
     */
    public void startPostStoryActivity(KakaoResponseHandler handler, Activity activity, Class<?> postStoryActivity,
                                       Bitmap bitmap, String message) {
        if (checkTokens(handler)) {
            File media = new File(activity.getCacheDir(), "kakao_story_" + System.currentTimeMillis() + ".png");
            Intent intent = new Intent(activity, postStoryActivity);
            intent.putExtra("bitmap", bitmap);
            intent.putExtra("mediaPath", media.getPath());
            activity.startActivity(intent);
        }
    }

    public void postStory(KakaoResponseHandler handler, String content, String mediaPath, boolean permission,
                          ArrayList<Map<String, String>> executeParams) {
        handler.onStart();
        if (checkTokens(handler)) {
            try {
                int id;
                synchronized (Kakao.class) {
                    id = ++storyCount;
                }
                // The id joins the derived user id with a count shared by every instance in the
                // process, such as 123.1 and then 123.2; nothing reaches Kakao Story.
                complete(handler, new JSONObject().put("id", userId() + "." + id).put("content", content));
            } catch (JSONException e) {
                fail(handler, 500, e.getMessage());
            }
        }
    }

    private String token(String kind, long issuedAt) {
        // These are name-based UUIDs of kind, client id and issue time, not tokens Kakao's server
        // would accept; two logins in the same millisecond get the same pair.
        return UUID.nameUUIDFromBytes((kind + ":" + clientId + ":" + issuedAt).getBytes()).toString();
    }

    private long userId() {
        // Every install with the same client id gets this same id, where Kakao gives each account
        // its own; the mask keeps it non-negative.
        return UUID.nameUUIDFromBytes(("user:" + clientId).getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
    }

    private JSONObject user() {
        try {
            return new JSONObject().put("user_id", userId()).put("nickname", "Kakao user " + userId())
                    .put("profile_image_url", "")
                    .put("hashed_talk_user_id", UUID.nameUUIDFromBytes(Long.toString(userId()).getBytes()).toString())
                    .put("message_blocked", false).put("supported_device", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized boolean isFriend(String userId) {
        for (JSONArray list : new JSONArray[] {appFriends, otherFriends}) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject friend = list.optJSONObject(i);
                if (friend != null && Long.toString(friend.optLong("user_id")).equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkTokens(KakaoResponseHandler handler) {
        if (hasTokens()) {
            return true;
        }
        fail(handler, 401, "no tokens: log in first");
        return false;
    }

    private static void complete(final KakaoResponseHandler handler, final JSONObject result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(200, 0, result);
            }
        });
    }

    private static void fail(final KakaoResponseHandler handler, final int httpStatus, final String message) {
        final JSONObject result = new JSONObject();
        try {
            result.put("status", -httpStatus).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onError(httpStatus, -httpStatus, result);
            }
        });
    }
}
