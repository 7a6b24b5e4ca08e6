/*
 * Bridges the Kakao game SDK to the host's IChannel plug-in contract through one shared instance.
 * It checks that the SDK class and the app-key manifest entry are present, initializes the SDK,
 * and drives SDK callbacks for sign-in, sign-out, unlink, profile, friends, story and message
 * calls, turning each outcome into a Result for a host listener. Interactive sign-in saves the
 * service user ID and access token through ChannelDataManager, and setChannel later reads them
 * back and posts them with kakaoGameID and the app key to the auth server. requestFriends chains
 * registered friends, a server lookup from Kakao IDs to player IDs, and invitable friends into two
 * lists kept in fields. The fields kakaoGameID, appBuddyList, buddyList and meResponseCallback are
 * shared by all calls and are written from SDK callbacks.
 */
package com.zalvovan.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameAPI;
import com.kakao.game.InvitableFriendContext;
import com.kakao.game.RegisteredFriendContext;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.SystemInfo;
import com.zalvovan.Kakao;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import net.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports channel code "2" and name "Kakao" to the host. Most public entry points first check for
 * the SDK class, so the plug-in degrades to error Results or logs when the SDK is not bundled.
 */
public class KakaoImplVer2 implements IChannel {

    public final static String PREF_KEY = "channel.kakao";

    private final static String TAG = KakaoImplVer2.class.getName();

    /**
     * Plug-in version string. It is logged by the constructor, compared with the stored copy in
     * isNewVersion, and sent as kakao_sdkver by getChannelInfos.
     */
    private final static String VERSION = "1.1.0.4000";



    /**
     * Manifest meta-data name read for the app key. checkConfiguration requires a non-empty value,
     * and getChannelInfos sends it as kakao_client_id.
     */
    private final static String KAKAO_APP_KEY = "com.kakao.sdk.AppKey";

    /**
     * Holds a fully qualified class name, not a package. Utils.containsClass on this value is the
     * SDK-presence gate used by autoSignIn, checkConfiguration, initialize, print, signIn and
     * signOut.
     */
    private final static String PACKAGE_NAME = "com.kakao.auth.Session";

    /**
     * Set from UserProfile.getId() on every successful requestMe path: autoSignIn, signIn and
     * requestMyProfile. It stays null until one of those succeeds, and getChannelInfos sends it as
     * kakao_game_user_id.
     */
    private String kakaoGameID;
    /**
     * Friends whose Kakao ID matched a player on the auth server. requestFriends replaces this and
     * buddyList, then passes the field objects themselves to the listener.
     */
    private List<Kakao.KakaoProfile> appBuddyList = new ArrayList<Kakao.KakaoProfile>();
    /**
     * Friends with no matching player, followed by the invitable friends that requestFriends
     * appends in its last step.
     */
    private List<Kakao.KakaoProfile> buddyList = new ArrayList<Kakao.KakaoProfile>();

    /**
     * Kept as a field because apiResponseCallback in signIn, which is built earlier in that
     * method, must call requestMe with it. Each signIn call overwrites it, so the most recent
     * sign-in owns it.
     */
    private MeResponseCallback meResponseCallback;

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, once, on
     * the first getInstance call.
     */
    private static class KakaoImplHolder {
        static final KakaoImplVer2 instance = new KakaoImplVer2();
    }

    /**
     * Private, so getInstance is the only way to obtain the plug-in. The version log therefore
     * appears once per process.
     */
    private KakaoImplVer2() {
        Log.i(TAG, "[Plug-in Version] Kakao_v2 : " + VERSION);
    }

    public static KakaoImplVer2 getInstance() { return KakaoImplHolder.instance; }



    /**
     * Silent sign-in: it asks the SDK for the current user without opening any login screen. Each
     * of the three outcomes becomes a Result. Only onSuccess with a non-null profile yields code 0
     * and a service user ID; every other path passes a null ID. With a null callback every path
     * returns early, so kakaoGameID is not updated either.
     */
    private void autoSignIn(final SignInCallback signInCallback) {

        GameAPI.requestMe(new MeResponseCallback() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                com.zalvovan.Log.d(TAG, "autoSignIn onSessionClosed " + errorResult);

                if(null == signInCallback) {
                    return;
                }

                // A missing ErrorResult gets the generic code with a fixed message. Otherwise the
                // Result carries the SDK's own code and message under the "KAKAO_DOMAIN" domain,
                // and the other callbacks in this class follow the same pattern.
                if(null == errorResult) {
                    Result result = new Result(65538, "onSessionClosed");
                    signInCallback.onSignIn(result, null);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    signInCallback.onSignIn(result, null);
                }
            }

            @Override
            public void onNotSignedUp() {
                com.zalvovan.Log.d(TAG, "autoSignIn onNotSignedUp");

                if(null == signInCallback) {
                    return;
                }

                Result result = new Result(65538, "onNotSignedUp");
                signInCallback.onSignIn(result, null);
            }

            @Override
            public void onSuccess(UserProfile userProfile) {
                com.zalvovan.Log.d(TAG, "autoSignIn onSuccess " + userProfile);

                if (null == signInCallback) {
                    return;
                }

                // A success callback without a profile is reported as a failure, because there is
                // no ID to return.
                if (null == userProfile) {
                    Result result = new Result(65538, "userProfile is null");
                    signInCallback.onSignIn(result, null);
                    return;
                }

                // The numeric ID is kept for later server requests. The caller receives the
                // service user ID from the line below instead.
                kakaoGameID = String.valueOf(userProfile.getId());

                com.zalvovan.Log.d(TAG, "kakaoGameID " + kakaoGameID);

                String kakaoServiceID = String.valueOf(userProfile.getServiceUserId());

                Result result = new Result(0, "Success");
                signInCallback.onSignIn(result, kakaoServiceID);
                return;
            }
        });
    }

    /**
     * Host-facing silent sign-in. A missing SDK class yields code 196611 at once, with no SDK
     * call. Otherwise it records a version change, then delegates to the private autoSignIn and
     * forwards that Result unchanged, whether it succeeded or failed.
     */
    @Override
    public void autoSignIn(final net.zalvovan.Session.ChannelSignInListener signInCallback) {

        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.e(TAG, "Kakao SDK not found");

            if (null != signInCallback) {
                signInCallback.onChannelSignIn(new Result(196611, "Kakao SDK not found"), net.zalvovan.Channel.valueOf(getName()));
            }
            return;
        }

        // isNewVersion both detects and records a change. For example, with "1.1.0.3000" stored,
        // the first call returns true and stores VERSION, and later calls return false, so
        // sendNewVersion fires once per version change.
        if(isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            KakaoLog.sendNewVersion("Kakao_v2", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        autoSignIn(new SignInCallback() {
            @Override
            public void onSignIn(Result result, String kakaoServiceID) {

                if(true == result.isSuccess()) {
                    com.zalvovan.Log.d(TAG, "Kakao, autoSignIn is succeed.");
                } else {
                    com.zalvovan.Log.d(TAG, "Kakao, auto signIn is failed.");
                }

                // Both branches end here; the success check above only chooses the log line.
                signInCallback.onChannelSignIn(result, net.zalvovan.Channel.valueOf(getName()));
            }
        });
    }

    /**
     * Returns true only when the SDK class is found, an activity is available, and the app-key
     * meta-data is non-empty. A null activity also gives false, with no log.
     */
    @Override
    public boolean checkConfiguration() {

        boolean isCanPlugin = false;

        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.i(TAG, "Not found Kakao v2 SDK");

            return isCanPlugin;
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        if(null != activity) {
            String kakaoAppKey = Utils.getMetaDataString(activity.getApplicationContext(), KAKAO_APP_KEY);
            com.zalvovan.Log.v(TAG, "kakaoAppKey " + kakaoAppKey);

            // TextUtils.isEmpty treats a missing (null) key and an empty string the same way.
            if(TextUtils.isEmpty(kakaoAppKey)) {
                com.zalvovan.Log.w(TAG, KAKAO_APP_KEY + "is null or empty");
            } else {
                isCanPlugin = true;
            }
        }

        return isCanPlugin;
    }



    /**
     * Both option flags are constant false for this channel.
     */
    @Override
    public boolean provideCancelOption() {
        return false;
    }

    @Override
    public boolean provideOption() {
        return false;
    }

    /**
     * Collects the Kakao-side fields that setChannel adds to its request. Values can be null, for
     * example kakaoGameID before any successful profile call, and HashMap stores those nulls as
     * they are.
     */
    private Map<String, String> getChannelInfos() {

        Map<String, String> channelParams = new HashMap<String, String>();

        channelParams.put("kakao_access_token", getAccessToken());
        channelParams.put("kakao_game_user_id", kakaoGameID);
        channelParams.put("kakao_client_id", Utils.getMetaDataString(ActivityManager.getInstance().getApplicationContext(), KAKAO_APP_KEY));
        channelParams.put("kakao_sdkver", VERSION);

        return channelParams;
    }

    /**
     * Read live from the SDK's current session on every call, not cached, so it reflects any token
     * refresh done by the SDK.
     */
    public String getAccessToken() {

        Session session = Session.getCurrentSession();
        String accessToken = session.getAccessToken();
        return accessToken;
    }

    public String getRefreshToken() {

        Session session = Session.getCurrentSession();
        String refreshToken = session.getRefreshToken();
        return refreshToken;
    }

    /**
     * Used as the channel code in ChannelNetwork calls and as the first argument to the KakaoLog
     * calls.
     */
    @Override
    public String getCode() {
        return "2";
    }

    @Override
    public String getName() {
        return "Kakao";
    }

    /**
     * JSON field name that requestPlayerIDFromKakaoID reads from each player in the profiles
     * response to find that player's Kakao ID.
     */
    @Override
    public String getIdKey() {
        return "kakaoTalkKey";
    }

    /**
     * Sets up the SDK with an adapter whose config looks up the context and top activity through
     * ActivityManager on every call, so the SDK sees whichever activity is current then. It
     * returns early, with only a log, when the SDK class or an activity is missing.
     */
    @Override
    public void initialize() {

        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.i(TAG, "Kakao SDK initialize failure: Not found Kakao v2 SDK");
            return;
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        if(null == activity) {
            com.zalvovan.Log.e(TAG, "Kakao SDK initialize failure: Activity is null");
            return;
        }

        final IApplicationConfig iApplicationConfig = new IApplicationConfig() {
            @Override
            public Context getApplicationContext() {
                com.zalvovan.Log.v(TAG,"getApplicationContext");
                return ActivityManager.getInstance().getApplicationContext();
            }
            @Override
            public Activity getTopActivity() {
                com.zalvovan.Log.v(TAG,"getTopActivity");
                return ActivityManager.getInstance().getActivity();
            }
        };

        try {
            KakaoSDK.init(new KakaoAdapter() {
                @Override
                public IApplicationConfig getApplicationConfig() {
                    return iApplicationConfig;
                }
            });
        } catch(KakaoSDK.AlreadyInitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private and not read-only: when the stored version differs from VERSION, it writes
     * VERSION back before returning true.
     */
    boolean isNewVersion(Context context) {
        boolean isNew = false;
        String curVersion = KakaoDataManager.getVersion(context);
        if(!curVersion.equals(VERSION)) {
            isNew = true;
            KakaoDataManager.setVersion(context, VERSION);
        }
        return isNew;
    }



    /**
     * Forwards only request code 1 to the SDK session, which lets the login activity started by
     * Session.open in signIn finish opening the session. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (1 == requestCode) {
            Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * This and the lifecycle hooks below it, through onStop, do nothing for this channel.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Posts a story through GameAPI and reports the outcome to the listener. A null appParam is
     * replaced with an empty string before the request.
     */
    public void postStory(String link, String appParam, final Kakao.PostStoryListener postStoryListener) {

        if(null == appParam) {
            appParam = new String();
        }

        GameAPI.requestPostStory(new ResponseCallback<Boolean>() {
            @Override
            public void onFailure(ErrorResult errorResult) {

                com.zalvovan.Log.e(TAG, "requestPostStory onFailure" + errorResult);

                if(null == postStoryListener) {
                    return;
                }

                if (null == errorResult) {
                    Result result = new Result(65538, "onFailure");
                    postStoryListener.onPost(result);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    postStoryListener.onPost(result);
                }
            }

            @Override
            public void onSuccess(Boolean resultObj) {

                com.zalvovan.Log.v(TAG, "requestPostStory onSuccess" + resultObj);

                // The story is logged for analytics before the null-listener check, so it is
                // recorded even when nobody listens.
                KakaoLog.postStory(getCode());

                if(null == postStoryListener) {
                    return;
                }

                Result result = new Result(0, "Success");
                postStoryListener.onPost(result);
                return;
            }
        }, link, appParam);
    }

    /**
     * Logs the SDK's KA header for diagnostics. SystemInfo is initialized with the activity before
     * the header is read, and the method returns early, with a log, when the SDK class or an
     * activity is missing.
     */
    @Override
    public void print() {

        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.i(TAG, "Not found Kakao v2 SDK");
            return;
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        if(null == activity) {
            com.zalvovan.Log.e(TAG, "Kakao v2 SDK print failure: Activity is null");
            return;
        }

        SystemInfo.initialize(activity);

        Log.i(TAG, "KaKao v2 SDK version ");
        Log.i(TAG, ""+ SystemInfo.getKAHeader());
    }

    /**
     * Result of the player-ID lookup. Every call in requestPlayerIDFromKakaoID passes two non-null
     * lists, empty on failure.
     */
    public interface RequestPlayerIDFromKakaoID {
        void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList);
    }

    /**
     * Sends the friends' service user IDs to the auth server's profiles endpoint. It then splits
     * the friends into those with a matching player ID (app buddies) and the rest. The listener is
     * always called exactly once per response, on success or on any failure.
     */
    private void requestPlayerIDFromKakaoID(List<FriendInfo> friendInfoList, final RequestPlayerIDFromKakaoID requestPlayerIDFromKakaoID) {

        final SessionImpl session = SessionImpl.getInstance();
        Activity activity = ActivityManager.getInstance().getActivity();

        String url = session.getUrl("authUrl");
        String deviceKey = session.getDeviceKey();
        String playerId = session.getPlayerID();
        String channelCode = getCode();
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String gameToken = session.getGameToken();

        List<String> profileKeys = new ArrayList<String>();

        // The server keys are built from getServiceUserId, but matching below uses
        // KakaoProfile.getKakaoID(). A friend lands in the app list only when those two produce
        // the same string.
        for(FriendInfo friendInfo : friendInfoList) {
            profileKeys.add(String.valueOf(friendInfo.getServiceUserId()));
        }

        ChannelNetwork.profiles(url, playerId, channelCode, gameCode, profileKeys, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {

                List<Kakao.KakaoProfile> _buddyList = new ArrayList<Kakao.KakaoProfile>();
                List<Kakao.KakaoProfile> _appBuddyList = new ArrayList<Kakao.KakaoProfile>();

                // A transport-level failure is passed through unchanged, with empty lists.
                if (false == result.isSuccess()) {
                    requestPlayerIDFromKakaoID.onReceived(result, _appBuddyList, _buddyList);
                    return;
                }

                int resultCode ;
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // getInt throws if resultCode is absent or not numeric, and that case goes to
                    // the catch below. Any numeric code other than 200 becomes the generic failure
                    // with the code in the message.
                    resultCode = jsonObject.getInt("resultCode");

                    if (200 != resultCode) {
                        Result _result = new Result(65538, "resultCode : " + resultCode);
                        requestPlayerIDFromKakaoID.onReceived(_result, _appBuddyList, _buddyList);
                        return;
                    }

                    JSONObject resultData = jsonObject.getJSONObject("resultData");

                    JSONArray players = resultData.getJSONArray("players");

                    Map<String, String> playerList = new HashMap<String, String>();

                    // optString returns "" for a missing key, so players without a playerId or
                    // Kakao ID are skipped. If two players share a Kakao ID, the later one
                    // overwrites the earlier in the map.
                    for(int i = 0; i < players.length(); i++) {

                        JSONObject player = players.optJSONObject(i);

                        String playerId = player.optString("playerId");
                        String idKey = player.optString(getIdKey());

                        if(TextUtils.isEmpty(playerId) || TextUtils.isEmpty(idKey)) {
                            continue;
                        }

                        playerList.put(idKey, playerId);
                    }

                    String playerId;
                    // Each friend goes into exactly one list, in input order. For example, friends
                    // A, B, C with server players for A and C give app buddies [A, C], each with
                    // its player ID set, and buddies [B].
                    for (FriendInfo friendInfo : friendInfoList) {
                        Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile(friendInfo);

                        String kakaoID = kakaoProfile.getKakaoID();
                        if (playerList.containsKey(kakaoID)) {
                            playerId = playerList.get(kakaoID);
                            kakaoProfile.setPlayerID(playerId);
                            _appBuddyList.add(kakaoProfile);
                        } else {
                            _buddyList.add(kakaoProfile);
                        }
                    }

                    Result _result = new Result(0, "Success");
                    requestPlayerIDFromKakaoID.onReceived(_result, _appBuddyList, _buddyList);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result _result = new Result(196613, "No players data");
                    requestPlayerIDFromKakaoID.onReceived(_result, _appBuddyList, _buddyList);
                }
            }
        });
    }



    /**
     * Internal sign-in result. kakaoServiceID is non-null only on the success path.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String kakaoServiceID);
    }

    /**
     * Interactive sign-in chain. It opens a KAKAO_TALK session, then requests the profile. If the
     * user is not signed up, it signs them up and requests the profile again. Every terminal
     * outcome reaches signInCallback, at most once per chain when the SDK calls each callback
     * once.
     */
    private void signIn(final Activity activity, final SignInCallback signInCallback) {

        // Handles the sign-up request made from meResponseCallback.onNotSignedUp. Its failure
        // paths report directly, and its success path loops back to the profile request.
        ApiResponseCallback<Long> apiResponseCallback = new ApiResponseCallback<Long>() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                com.zalvovan.Log.d(TAG, "autoSignIn onSessionClosed" + errorResult);

                if(null == signInCallback) {
                    return;
                }

                // This path always reports code 196611 with a fixed message, whatever errorResult
                // holds.
                Result result = new Result(196611, "Kakao SDK is not included.");
                signInCallback.onSignIn(result, null);
            }

            @Override
            public void onNotSignedUp() {
                com.zalvovan.Log.d(TAG, "autoSignIn onNotSignedUp");

                if(null == signInCallback) {
                    return;
                }

                Result result = new Result(65538, "onNotSignedUp");
                signInCallback.onSignIn(result, null);
            }

            @Override
            public void onSuccess(Long result) {
                // Sign-up success does not report to the caller itself. The second requestMe goes
                // through the same success path, which sets kakaoGameID and supplies the service
                // user ID.
                com.zalvovan.Log.v(TAG, "autoSignIn onSuccess" + result);

                GameAPI.requestMe(meResponseCallback);
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                com.zalvovan.Log.d(TAG, "autoSignIn onFailure" + errorResult);

                if(null == signInCallback) {
                    return;
                }

                if (null == errorResult) {
                    Result result = new Result(65538, "onSessionClosed");
                    signInCallback.onSignIn(result, null);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    signInCallback.onSignIn(result, null);
                }
            }
        };


        // Assigned to the field rather than a local, because apiResponseCallback above refers to
        // it before this point.
        meResponseCallback = new MeResponseCallback() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {

                com.zalvovan.Log.d(TAG, "requestMyProfile onSessionClosed" + errorResult);

                if(null == signInCallback) {
                    return;
                }

                if (null == errorResult) {
                    Result result = new Result(65538, "onSessionClosed");
                    signInCallback.onSignIn(result, null);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    signInCallback.onSignIn(result, null);
                }
            }

            // Starts sign-up instead of failing, and does not call signInCallback here; the
            // outcome arrives through apiResponseCallback.
            @Override
            public void onNotSignedUp() {
                com.zalvovan.Log.d(TAG, "requestMyProfile onNotSignedUp");


                GameAPI.requestSignUp(apiResponseCallback, null);
            }

            @Override
            public void onSuccess(UserProfile userProfile) {
                com.zalvovan.Log.d(TAG, "signIn onSuccess " + userProfile);

                if(null == signInCallback) {
                    return;
                }

                if(null == userProfile) {
                    Result result = new Result(65538, "userProfile is null");
                    signInCallback.onSignIn(result, null);
                    return;
                }

                kakaoGameID = String.valueOf(userProfile.getId());

                com.zalvovan.Log.d(TAG, "kakaoGameID " + kakaoGameID);

                String kakaoServiceID = String.valueOf(userProfile.getServiceUserId());

                Result result = new Result(0, "Success");
                signInCallback.onSignIn(result, kakaoServiceID);
                return;
            }
        };

        // Both branches remove this callback from the session first, so later session events, such
        // as another signIn opening the session again, do not fire it a second time.
        ISessionCallback iSessionCallback = new ISessionCallback() {
            @Override
            public void onSessionOpened() {
                com.zalvovan.Log.d(TAG, "signIn onSessionOpened");

                Session.getCurrentSession().removeCallback(this);

                GameAPI.requestMe(meResponseCallback);
            }

            @Override
            public void onSessionOpenFailed(KakaoException e) {
                com.zalvovan.Log.d(TAG, "signIn onSessionOpenFailed" + e);

                Session.getCurrentSession().removeCallback(this);

                if(null == signInCallback) {
                    return;
                }

                // A user cancel gets its own code, 131073, carrying the exception message. Any
                // other failure uses the generic code with the error type's name.
                if(null == e) {
                    Result result = new Result(65538, "onSessionOpenFailed");
                    signInCallback.onSignIn(result, null);
                } else if(e.isCancledOperation()) {
                    Result result = new Result(131073, e.getMessage());
                    signInCallback.onSignIn(result, null);
                }
                else {
                    Result result = new Result(65538, e.getErrorType().toString());
                    signInCallback.onSignIn(result, null);
                }
            }
        };

        // The callback is registered before open, so an open result delivered during or after
        // open() is not missed.
        Session.getCurrentSession().addCallback(iSessionCallback);
        Session.getCurrentSession().open(AuthType.KAKAO_TALK, activity);
    }

    /**
     * Host-facing interactive sign-in. On success it saves the channel ID and token, then hands
     * off to ChannelManager, which reports the final result to connectToChannelListener. On
     * failure it reports the sign-in Result with an empty option list. A missing SDK class yields
     * code 196611 with no SDK call.
     */
    @Override
    public void signIn(final net.zalvovan.Session.ConnectToChannelListener connectToChannelListener) {

        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.e(TAG, "Kakao SDK not found");

            if (null != connectToChannelListener) {
                connectToChannelListener.onConnect(new Result(196611, "Kakao SDK not found"), new ArrayList<>());
            }

            return;
        }

        if(isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            KakaoLog.sendNewVersion("Kakao_v2", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        final Activity activity = ActivityManager.getInstance().getActivity();

        signIn(activity, new SignInCallback() {
            @Override
            public void onSignIn(Result result, final String kakaoServiceID) {

                if(true == result.isSuccess()) {

                    // Saved before the player-info request because setChannel reads this stored ID
                    // and token back when it builds the auth request.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), kakaoServiceID);

                    String channelAccessToken = getAccessToken();
                    ChannelDataManager.setChannelToken(activity, getName(), channelAccessToken);

                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), kakaoServiceID, connectToChannelListener);
                    return;
                }

                connectToChannelListener.onConnect(result, new ArrayList<>());
            }
        });
    }



    public interface SignOutListener extends Kakao.ResponseListener {
        void onSignOut(Result result);
    }

    /**
     * Requests SDK logout. Only completion is handled, and it always reports Success.
     */
    private void signOut(final SignOutListener signOutCallback) {

        GameAPI.requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
                com.zalvovan.Log.v(TAG, "GameAPI.requestLogout. onCompleteLogout");

                if(null == signOutCallback) {
                    return;
                }

                Result result = new Result(0, "Success");
                signOutCallback.onSignOut(result);
                return;
            }
        });
    }

    /**
     * Clears the stored channel ID and token, then logs out of the SDK. The local data is removed
     * even if the logout callback never arrives.
     */
    @Override
    public void signOut(final net.zalvovan.Session.DisconnectFromChannelListener signOutCallback) {

        if(!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.e(TAG, "Kakao SDK not found");

            if (null != signOutCallback) {
                signOutCallback.onDisconnect(new Result(196611, "Kakao SDK not found"));
            }

            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        signOut(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {

                if(null == signOutCallback) {
                    return;
                }

                signOutCallback.onDisconnect(result);
                return;
            }
        });
    }



    /**
     * Three-step chain: registered friends, then a server player-ID lookup, then invitable
     * friends. Every branch ends in exactly one listener call. A null listener stops the method
     * before any request is made.
     */
    public void requestFriends(Kakao.RequestFriendsListener requestFriendsListener) {

        if(null == requestFriendsListener) {
            com.zalvovan.Log.e(TAG, "requestFriendsListener is null");
            return;
        }

        // Copied into a final local so the anonymous callbacks below can capture it.
        final Kakao.RequestFriendsListener requestFriendsListener1 = requestFriendsListener;

        // Last step of the chain. It is declared first because the two callbacks below refer to it
        // and can only capture locals declared before them.
        ResponseCallback<FriendsResponse> requestInvitableFriendsResponseCallback = new ResponseCallback<FriendsResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {

                com.zalvovan.Log.v(TAG, "GameAPI.requestInvitableFriends onFailure " + errorResult);

                if(null == errorResult) {
                    Result result = new Result(65537, "GameAPI.requestRegisteredFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener1.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                    return;
                }

                Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                requestFriendsListener1.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
            }

            @Override
            public void onSuccess(FriendsResponse result) {

                com.zalvovan.Log.v(TAG, "GameAPI.requestInvitableFriends onSuccess " + result);

                if(null == result) {
                    Result _result = new Result(65537, "GameAPI.requestInvitableFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener1.onReceived(_result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                    return;
                }

                List<FriendInfo> friendInfoList = result.getFriendInfoList();

                // These are appended to the buddyList field, which at this point holds the
                // lookup's non-app friends or a fresh empty list. The listener then receives the
                // fields themselves.
                for(FriendInfo friendInfo : friendInfoList) {
                    Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile(friendInfo);
                    buddyList.add(kakaoProfile);
                }

                // Reports the final list sizes for analytics before answering the listener.
                KakaoLog.requestFriends(getCode(), appBuddyList.size(), buddyList.size());

                Result _result = new Result(0, "Success");
                requestFriendsListener1.onReceived(_result, appBuddyList, buddyList);
            }
        };



        // Middle step of the chain. A failed lookup is forwarded with its own empty lists and the
        // invitable step is skipped. On success the split lists become the fields and the last
        // step starts.
        RequestPlayerIDFromKakaoID requestPlayerIDFromKakaoID = new RequestPlayerIDFromKakaoID() {
            @Override
            public void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList) {

                if(false == result.isSuccess()) {
                    requestFriendsListener1.onReceived(result, appBuddyList, buddyList);
                    return;
                }

                // The qualifier is needed because the parameters share the fields' names.
                KakaoImplVer2.this.appBuddyList = appBuddyList;
                KakaoImplVer2.this.buddyList = buddyList;

                GameAPI.requestInvitableFriends(requestInvitableFriendsResponseCallback, InvitableFriendContext.createContext(0, 2000));
            }
        };

        ResponseCallback<FriendsResponse> requestRegisteredFriendsResponseCallback = new ResponseCallback<FriendsResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {

                com.zalvovan.Log.e(TAG, "GameAPI.requestRegisteredFriends onFailure " + errorResult);

                if(null == errorResult) {
                    Result result = new Result(65537, "GameAPI.requestRegisteredFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener1.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                    return;
                }

                Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                requestFriendsListener1.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
            }

            @Override
            public void onSuccess(FriendsResponse result) {

                com.zalvovan.Log.v(TAG, "GameAPI.requestRegisteredFriends onSuccess " + result);

                if(null == result) {
                    Result _result = new Result(65537, "GameAPI.requestRegisteredFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener1.onReceived(_result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                    return;
                }

                List<FriendInfo> friendInfoList = result.getFriendInfoList();

                // With no registered friends the server lookup is skipped; both lists are reset,
                // and the chain goes straight to invitable friends.
                if( null == friendInfoList || friendInfoList.size() <= 0) {
                    appBuddyList = new ArrayList<Kakao.KakaoProfile>();
                    buddyList = new ArrayList<Kakao.KakaoProfile>();

                    GameAPI.requestInvitableFriends(requestInvitableFriendsResponseCallback, InvitableFriendContext.createContext(0, 2000));

                } else {
                    requestPlayerIDFromKakaoID(friendInfoList, requestPlayerIDFromKakaoID);
                }
            }
        };

        // Entry point of the friends chain.
        GameAPI.requestRegisteredFriends(requestRegisteredFriendsResponseCallback, RegisteredFriendContext.createContext(0, 2000));
    }



    /**
     * Fetches the current user and returns it as a KakaoProfile carrying the host player ID. On
     * failure the profile is null. Success also refreshes kakaoGameID, but only when a listener is
     * present.
     */
    public void requestMyProfile(Kakao.RequestMyProfileListener requestMyProfileListener) {

        final Kakao.RequestMyProfileListener requestMyProfileListener1 = requestMyProfileListener;

        GameAPI.requestMe(new MeResponseCallback() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {

                com.zalvovan.Log.d(TAG, "requestMyProfile onSessionClosed " + errorResult);

                if(null == requestMyProfileListener1) {
                    return;
                }

                if (null == errorResult) {
                    Result result = new Result(65538, "onSessionClosed");
                    requestMyProfileListener1.onReceived(result, null);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    requestMyProfileListener1.onReceived(result, null);
                }
            }

            @Override
            public void onNotSignedUp() {
                com.zalvovan.Log.d(TAG, "requestMyProfile onNotSignedUp");

                if(null == requestMyProfileListener1) {
                    return;
                }

                Result result = new Result(65538, "onNotSignedUp");
                requestMyProfileListener1.onReceived(result, null);
            }

            @Override
            public void onSuccess(UserProfile userProfile) {
                com.zalvovan.Log.d(TAG, "requestMyProfile onSuccess " + userProfile);

                // Logged before the null-listener check, so analytics count the call even without
                // a listener.
                KakaoLog.requestMyProfile(getCode());

                if(null == requestMyProfileListener1) {
                    return;
                }

                if(null == userProfile) {
                    Result result = new Result(65538, "userProfile is null");
                    requestMyProfileListener1.onReceived(result, null);
                    return;
                }

                kakaoGameID = String.valueOf(userProfile.getId());

                com.zalvovan.Log.d(TAG, "kakaoGameID " + kakaoGameID);

                Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile(userProfile);

                // The player ID comes from the host session, not from the SDK profile.
                String userID = SessionImpl.getInstance().getPlayerID();
                kakaoProfile.setPlayerID(userID);

                Result result = new Result(0, "Success");
                requestMyProfileListener1.onReceived(result, kakaoProfile);
                return;
            }
        });
    }



    /**
     * Extends requestMyProfile with the talk profile. Once the base profile succeeds, every talk
     * outcome shown reports that original success Result, and the talk profile is set only in
     * onSuccess and null otherwise. A failed base profile yields an empty KakaoProfile.
     */
    public void requestTalkProfile(final Kakao.RequestTalkProfileListener requestTalkProfileListener) {

        final Kakao.RequestTalkProfileListener requestTalkProfileListener1 = requestTalkProfileListener;

        requestMyProfile(new Kakao.RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final Kakao.KakaoProfile kakaoProfile) {

                if(true == result.isSuccess()) {
                    GameAPI.requestTalkProfile(new TalkResponseCallback<KakaoTalkProfile>() {
                        @Override
                        public void onNotKakaoTalkUser() {
                            com.zalvovan.Log.d(TAG, "requestTalkProfile onNotKakaoTalkUser");

                            if (null != requestTalkProfileListener1) {
                                kakaoProfile.setKakaoTalkProfile(null);
                                requestTalkProfileListener1.onReceived(result, kakaoProfile);
                            }
                        }

                        @Override
                        public void onNotSignedUp() {
                            com.zalvovan.Log.d(TAG, "requestTalkProfile onNotSignedUp");

                            if (null != requestTalkProfileListener1) {
                                kakaoProfile.setKakaoTalkProfile(null);
                                requestTalkProfileListener1.onReceived(result, kakaoProfile);
                            }
                        }

                        @Override
                        public void onSessionClosed(ErrorResult errorResult) {
                            com.zalvovan.Log.d(TAG, "requestTalkProfile onSessionClosed " + errorResult);

                            if (null != requestTalkProfileListener1) {
                                kakaoProfile.setKakaoTalkProfile(null);
                                requestTalkProfileListener1.onReceived(result, kakaoProfile);
                            }
                        }

                        @Override
                        public void onSuccess(KakaoTalkProfile kakaoTalkProfile) {
                            com.zalvovan.Log.d(TAG, "requestTalkProfile onSuccess " + kakaoTalkProfile);

                            if (null != requestTalkProfileListener1) {
                                kakaoProfile.setKakaoTalkProfile(kakaoTalkProfile);
                                requestTalkProfileListener1.onReceived(result, kakaoProfile);
                            }
                        }
                    });
                } else {
                    if (null != requestTalkProfileListener1) {
                        requestTalkProfileListener1.onReceived(result, new Kakao.KakaoProfile());
                    }
                }
            }
        });
    }



    /**
     * Sends a message to one friend. It rejects a null receiver or a profile without FriendInfo
     * with code 196610, then picks the SDK call from the friend's registration state and the
     * bitmap.
     */
    public void sendMessage(final Kakao.KakaoProfile kakaoProfile, String message, Bitmap bitmap, Map<String, String> params, final Kakao.SendMessageListener sendMessageCallback) {

        if(null == kakaoProfile) {
            com.zalvovan.Log.e(TAG, "receiver is null");
            if (null != sendMessageCallback) {
                sendMessageCallback.onSend(new Result(196610, "receiver is null"));
            }
            return;
        }

        // Every send call below takes the FriendInfo itself, so a profile that lacks one cannot be
        // sent to.
        FriendInfo friendInfo = kakaoProfile.getFriendInfo();

        if(null == friendInfo) {
            com.zalvovan.Log.e(TAG, "kakaoProfile is modified? friendInfo is null");
            if (null != sendMessageCallback) {
                sendMessageCallback.onSend(new Result(196610, "kakaoProfile is modified? friendInfo is null"));
            }
            return;
        }

        final TalkResponseCallback<Boolean> talkCallback = new TalkResponseCallback<Boolean>() {
            @Override
            public void onNotKakaoTalkUser() {

                com.zalvovan.Log.e(TAG, "talkResponseCallback onNotKakaoTalkUser");

                if(null == sendMessageCallback) {
                    return;
                }

                Result result = new Result(65538, "onNotKakaoTalkUser");
                sendMessageCallback.onSend(result);
            }

            @Override
            public void onNotSignedUp() {

                com.zalvovan.Log.e(TAG, "talkResponseCallback onNotSignedUp");

                if(null == sendMessageCallback) {
                    return;
                }

                Result result = new Result(65538, "onNotSignedUp");
                sendMessageCallback.onSend(result);
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {

                com.zalvovan.Log.e(TAG, "talkResponseCallback onSessionClosed " + errorResult);

                if(null == sendMessageCallback) {
                    return;
                }

                if(null == errorResult) {
                    Result result = new Result(65538, "onSessionClosed");
                    sendMessageCallback.onSend(result);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    sendMessageCallback.onSend(result);
                }
            }

            @Override
            public void onSuccess(Boolean result) {
                com.zalvovan.Log.v(TAG, "talkResponseCallback onSuccess " + result);

                // Recorded with the receiver's Kakao ID before the null-listener check.
                KakaoLog.sendMessage(getCode(), kakaoProfile.getKakaoID());

                if(null == sendMessageCallback) {
                    return;
                }

                Result _result = new Result(0, "Success");
                sendMessageCallback.onSend(_result);
                return;
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                com.zalvovan.Log.e(TAG, "talkResponseCallback onFailure " + errorResult);

                if(null == sendMessageCallback) {
                    return;
                }

                if(null == errorResult) {
                    Result result = new Result(65538, "onFailure");
                    sendMessageCallback.onSend(result);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    sendMessageCallback.onSend(result);
                }
            }
        };

        // App-registered friends get a game message, or an image message when a bitmap is given.
        // Other friends get an invite message, and the bitmap is then ignored. For example, an
        // unregistered friend plus a bitmap still goes to requestSendInviteMessage.
        if(true == friendInfo.isAppRegistered()) {
            if(null == bitmap) {
                com.zalvovan.Log.v(TAG, "GameAPI.requestSendGameMessage");
                GameAPI.requestSendGameMessage(talkCallback, friendInfo, message, params);
            } else {
                com.zalvovan.Log.v(TAG, "GameAPI.requestSendImageMessage");
                GameAPI.requestSendImageMessage(talkCallback, friendInfo, message, params, bitmap);
            }
        } else {
            com.zalvovan.Log.v(TAG, "GameAPI.requestSendInviteMessage");
            GameAPI.requestSendInviteMessage(talkCallback, friendInfo, message, params);
        }
    }



    /**
     * Links the host account to this channel on the auth server. It sends the stored token and
     * channel ID from signIn plus the fields from getChannelInfos. The four keys from
     * getChannelInfos differ from the two put here, so putAll overwrites nothing.
     */
    @Override
    public void setChannel(String userId, String token, String domain, final net.zalvovan.Session.ConnectToChannelListener connectToChannelListener) {

        Context context = ActivityManager.getInstance().getApplicationContext();
        String channelToken = ChannelDataManager.getChannelToken(context, getName());
        String connectedChannelID = ChannelDataManager.getConnectedChannelID(context, getName());

        Map<String, String> params = new HashMap<String, String>();

        params.put("channelAccessToken", channelToken);
        params.put("kakao_user_id", connectedChannelID);

        Map<String, String> kakaoParams = getChannelInfos();

        params.putAll(kakaoParams);

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String json) {

                Result _result = result;

                // A transport failure keeps the incoming Result. Only a transport success is
                // parsed here.
                if(result.isSuccess()) {

                    int resultCode;
                    String resultMessage;
                    int errorCode;

                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        // All three fields are required, so a response missing errorCode fails
                        // with code 196613 even when resultCode is 200.
                        resultCode = jsonObject.getInt("resultCode");
                        resultMessage = jsonObject.getString("resultMessage");
                        errorCode = jsonObject.getInt("errorCode");

                        if(200 == resultCode) {
                            _result = new Result(0, "Success");
                        } else {
                            _result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        _result = new Result(196613, e.getMessage());
                    }
                }

                // The listener always receives an empty list of channel connect options.
                List<net.zalvovan.Session.ChannelConnectOption> profileKeys = new ArrayList<>();
                connectToChannelListener.onConnect(_result, profileKeys);
            }
        };

        String url = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = net.zalvovan.Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String androidID = Utils.getAndroidID(context);
        ChannelNetwork.setChannel(params, url, getCode(), domain, gameCode, userId, deviceKey, token, androidID, httpAsyncTaskListener);
    }



    /**
     * Unlinks the user from the app through the SDK. Only success clears the stored channel ID and
     * token, using the given context; the failure paths leave them in place.
     */
    public void unregister(final Context context, final Kakao.UnregisterListener unregisterCallback) {

        GameAPI.requestUnlink(new UnLinkResponseCallback() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {

                com.zalvovan.Log.e(TAG, "unregister onSessionClosed" + errorResult);

                if(null == unregisterCallback) {
                    return;
                }

                if (null == errorResult) {
                    Result result = new Result(65538, "onSessionClosed");
                    unregisterCallback.onUnregister(result);
                } else {
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    unregisterCallback.onUnregister(result);
                }
            }

            @Override
            public void onNotSignedUp() {

                com.zalvovan.Log.e(TAG, "unregister onNotSignedUp");

                if(null == unregisterCallback) {
                    return;
                }

                Result result = new Result(65538, "onNotSignedUp");
                unregisterCallback.onUnregister(result);
            }

            @Override
            public void onSuccess(Long result) {
                com.zalvovan.Log.v(TAG, "unregister onSuccess" + result);

                // Cleared before the null-listener check, so local data is removed even when no
                // callback is supplied.
                ChannelDataManager.setConnectedChannelID(context, getName(), null);
                ChannelDataManager.setChannelToken(context, getName(), null);

                if(null == unregisterCallback) {
                    return;
                }

                Result _result = new Result(0, "Success");
                unregisterCallback.onUnregister(_result);
            }
        });
    }



}
