// Stand-in for Kakao's SDK game API (com.kakao.game.GameAPI), answering on the main looper for the session's user.
// Signing up keeps the given properties in the app's preferences under the user's id; the profile (and the talk
// profile) is made from that id and those properties ("nickname", "thumbnail_image"); unlinking drops the sign-up and,
// like logout, closes the session. The friends are those a test hands to setFriends: the app-registered ones are the
// registered friends, the others the invitable ones. Story posts and messages are accepted when they name a template
// and a receiver. A closed session or a user not signed up answers through the callback's own method, or onFailure.
package com.kakao.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.ErrorCode;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class GameAPI {
    private static List<FriendInfo> friends = new ArrayList<FriendInfo>();

    // Test hook: the signed-in user's friends.
    public static void setFriends(List<FriendInfo> friendInfoList) {
        friends = new ArrayList<FriendInfo>(friendInfoList);
    }

    public static void requestMe(final MeResponseCallback callback) {
        answerForUser(callback, user -> callback.onSuccess(user));
    }

    public static void requestSignUp(final ApiResponseCallback<Long> callback, final Map<String, String> properties) {
        post(() -> {
            long userId = Session.getCurrentSession().getUserId();
            if (userId == 0) {
                callback.onSessionClosed(new ErrorResult(ErrorCode.INVALID_TOKEN_CODE.getErrorCode(), "session is closed"));
            } else if (getSignedUpUser() != null) {
                callback.onFailure(new ErrorResult(ErrorCode.ALREADY_REGISTERED_USER_CODE.getErrorCode(), "already signed up"));
            } else {
                JSONObject stored = new JSONObject(properties == null ? new HashMap<String, String>() : properties);
                // The sign-up lives only in this app's preferences, keyed by user id, so clearing
                // app data undoes it; nothing reaches Kakao.
                getPreferences().edit().putString(String.valueOf(userId), stored.toString()).apply();
                callback.onSuccess(userId);
            }
        });
    }

    public static void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        post(() -> callback.onCompleteLogout());
    }

    public static void requestUnlink(final UnLinkResponseCallback callback) {
        answerForUser(callback, user -> {
            getPreferences().edit().remove(String.valueOf(user.getId())).apply();
            Session.getCurrentSession().close();
            callback.onSuccess(user.getId());
        });
    }

    public static void requestTalkProfile(final TalkResponseCallback<KakaoTalkProfile> callback) {
        answerForUser(callback, user -> callback.onSuccess(new KakaoTalkProfile(user.getNickname(), user.getThumbnailImagePath())));
    }

    public static void requestPostStory(final ResponseCallback<Boolean> callback, final String templateId, String appParam) {
        // appParam is ignored and nothing is posted; only a non-empty template id is checked.
        answerForUser(callback, user -> accept(callback, !TextUtils.isEmpty(templateId)));
    }

    public static void requestRegisteredFriends(final ResponseCallback<FriendsResponse> callback, final RegisteredFriendContext context) {
        answerForUser(callback, user -> callback.onSuccess(new FriendsResponse(getFriends(true, context.offset, context.limit))));
    }

    public static void requestInvitableFriends(final ResponseCallback<FriendsResponse> callback, final InvitableFriendContext context) {
        answerForUser(callback, user -> callback.onSuccess(new FriendsResponse(getFriends(false, context.offset, context.limit))));
    }

    public static void requestSendGameMessage(final TalkResponseCallback<Boolean> callback, final FriendInfo friendInfo, final String templateId, Map<String, String> args) {
        answerForUser(callback, user -> accept(callback, friendInfo != null && !TextUtils.isEmpty(templateId)));
    }

    public static void requestSendImageMessage(final TalkResponseCallback<Boolean> callback, final FriendInfo friendInfo, final String templateId, Map<String, String> args, final Bitmap bitmap) {
        answerForUser(callback, user -> accept(callback, friendInfo != null && !TextUtils.isEmpty(templateId) && bitmap != null));
    }

    public static void requestSendInviteMessage(final TalkResponseCallback<Boolean> callback, final FriendInfo friendInfo, final String templateId, Map<String, String> args) {
        answerForUser(callback, user -> accept(callback, friendInfo != null && !TextUtils.isEmpty(templateId)));
    }

    private static void accept(ResponseCallback<Boolean> callback, boolean valid) {
        // No message or story is sent and args are ignored; the request succeeds whenever the
        // caller's checks held.
        if (valid) {
            callback.onSuccess(true);
        } else {
            callback.onFailure(new ErrorResult(ErrorCode.INVALID_PARAM_CODE.getErrorCode(), "a template and a receiver are needed"));
        }
    }

    private static List<FriendInfo> getFriends(boolean appRegistered, int offset, int limit) {
        List<FriendInfo> found = new ArrayList<FriendInfo>();
        for (FriendInfo friendInfo : friends) {
            if (friendInfo.isAppRegistered() == appRegistered) {
                found.add(friendInfo);
            }
        }
        // Paging is done over the test's list: with 5 matching friends, offset 3 and limit 4 give
        // the items at 3 and 4, and offset 7 gives an empty page.
        return new ArrayList<FriendInfo>(found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())));
    }

    // Also answers KakaoStoryService's calls, which are made for the same user.
    public static void answerForUser(final ResponseCallback<?> callback, final Consumer<UserProfile> answer) {
        post(() -> {
            UserProfile user = getSignedUpUser();
            if (Session.getCurrentSession().getUserId() == 0) {
                ErrorResult errorResult = new ErrorResult(ErrorCode.INVALID_TOKEN_CODE.getErrorCode(), "session is closed");
                if (callback instanceof ApiResponseCallback) {
                    ((ApiResponseCallback<?>) callback).onSessionClosed(errorResult);
                } else {
                    callback.onFailure(errorResult);
                }
            } else if (user == null) {
                if (callback instanceof ApiResponseCallback) {
                    ((ApiResponseCallback<?>) callback).onNotSignedUp();
                } else {
                    callback.onFailure(new ErrorResult(ErrorCode.NOT_REGISTERED_USER_CODE.getErrorCode(), "not signed up"));
                }
            } else {
                answer.accept(user);
            }
        });
    }

    private static UserProfile getSignedUpUser() {
        long userId = Session.getCurrentSession().getUserId();
        String stored = getPreferences().getString(String.valueOf(userId), null);
        if (userId == 0 || stored == null) {
            return null;
        }
        Map<String, String> properties = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(stored);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Derived from the user id rather than given by Kakao, so one user gets the same value on
        // every run.
        long serviceUserId = UUID.nameUUIDFromBytes(("service|" + userId).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
        String nickname = properties.containsKey("nickname") ? properties.get("nickname") : "user" + userId;
        return new UserProfile(userId, serviceUserId, nickname, properties.get("thumbnail_image"), properties);
    }

    private static SharedPreferences getPreferences() {
        Context context = KakaoSDK.getAdapter().getApplicationConfig().getApplicationContext();
        return context.getSharedPreferences("com.kakao.game.GameAPI", Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
