/*
 * Connects the game's sign-in, sign-out, profile and friends-list requests to the MSDK WGPlatform
 * API for the QQ and WeChat channels. A public request stores its caller's callback or listener in
 * a field and then starts an asynchronous MSDK call. MSDK answers through MSDKObserver, which
 * passes each notification to an optional game observer and then, for login and relation
 * notifications, hands it to onLoginNotify or onRelationNotify. Those methods build a Result, call
 * the stored callbacks and clear them, so each request is answered once. Friend lists take an
 * extra server lookup through SessionNetwork, which marks the friends who already have a player
 * ID. initialize must run before the other calls so that MSDK is set up and the observer is
 * registered.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.msdk.api.LocationRet;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.QQ;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.WeChat;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance obtained through getInstance. Its fields hold the tokens from the last
 * successful login and at most one pending callback or listener per request kind.
 */
public class MSDKImpl {
    private static final String TAG = MSDKImpl.class.getSimpleName();

    /**
     * -1 is the sentinel for "not set by the game". initialize reads this field only once, so
     * setWGSetPermission must run before initialize to take effect.
     */
    private int permission = -1;
    /**
     * The QQ access token, the pay token and the WeChat access and refresh tokens below are filled
     * only by a successful login in onLoginNotify, and they keep their last values across later
     * failed logins.
     */
    private String QQAccessToken;
    /**
     * Sign-in callbacks pending until the next login notification. onLoginNotify clears each one
     * after calling it, and a new request overwrites one that was never answered.
     */
    private SignInCallback QQAutoSignInCallback;
    private SignInCallback QQSignInCallback;
    /**
     * Profile and friends listeners pending until a relation notification or a server reply
     * answers them. Each is set to null after use.
     */
    private QQ.RequestFriendsListener requestQQFriendsListener;
    private QQ.RequestMyProfileListener requestMyQQProfileListener;
    private WeChat.RequestMyProfileListener requestMyWeChatProfileListener;
    private WeChat.RequestFriendsListener requestWeChatFriendsListener;

    /**
     * Optional game observer. MSDKObserver forwards every MSDK notification to it, and for login
     * and relation it does so before the internal handling runs.
     */
    private WGPlatformObserver wgPlatformObserver;

    private String payToken;
    private String weChatAccessToken;
    private String weChatRefreshToken;
    private SignInCallback weChatAutoSignInCallback;
    private SignInCallback weChatSignInCallback;

    /**
     * Application meta-data keys read through Utils.getMetaDataString. initialize needs all five
     * values to be non-empty.
     */
    private static final String KEY_QQ_APP_ID = "msdk.qq.app.id";
    private static final String KEY_QQ_APP_KEY = "msdk.qq.app.key";
    private static final String KEY_WECHAT_APP_ID = "msdk.wechat.app.id";
    private static final String KEY_WECHAT_APP_KEY = "msdk.wechat.app.key";
    private static final String KEY_OFFER_ID = "msdk.offer.id";

    /**
     * Lazy holder idiom: the JVM creates the instance the first time TencentImplHolder is touched,
     * and class initialization makes that creation thread-safe.
     */
    public static MSDKImpl getInstance() {
        return TencentImplHolder.instance;
    }

    /**
     * Returns false without touching MSDK if the session has no activity or any of the five
     * meta-data values is null or empty. Otherwise it initializes MSDK, applies the permission,
     * registers the observer and processes the launch intent, then returns true.
     */
    public boolean initialize() {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = sessionImpl.getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null. initialize fail");
            return false;
        }

        Context context = sessionImpl.getApplicationContext();
        String qqAppID = getQQAppID(context);
        String qqAppKey = getQQAppKey(context);
        String wxAppID = getWeChatAppID(context);
        String wxAppKey = getWeChatAppKey(context);
        String offerID = getOfferID(context);
        // The checks run in a fixed order and stop at the first missing value, so only one problem
        // is logged per call.
        if (TextUtils.isEmpty(qqAppID)) {
            Log.e(TAG, "QQ AppID is null. Check your application setting.");
            return false;
        }
        if (TextUtils.isEmpty(qqAppKey)) {
            Log.e(TAG, "QQ AppKey is null. Check your application setting.");
            return false;
        }
        if (TextUtils.isEmpty(wxAppID)) {
            Log.e(TAG, "Wechat AppID is null. Check your application setting.");
            return false;
        }
        if (TextUtils.isEmpty(wxAppKey)) {
            Log.e(TAG, "Wechat AppKey is null. Check your application setting.");
            return false;
        }
        if (TextUtils.isEmpty(offerID)) {
            Log.e(TAG, "Offer ID is null. Check your application setting.");
            return false;
        }

        MsdkBaseInfo msdkInfo = new MsdkBaseInfo();
        msdkInfo.qqAppId = qqAppID;
        msdkInfo.qqAppKey = qqAppKey;
        msdkInfo.wxAppId = wxAppID;
        msdkInfo.wxAppKey = wxAppKey;
        msdkInfo.offerId = offerID;

        // Initialization comes first. The permission and observer calls that follow configure an
        // already initialized WGPlatform.
        WGPlatform.Initialized(activity, msdkInfo);
        if (-1 == permission) {
            // no permission set by the game: use the default permission mask
            WGPlatform.WGSetPermission(16777215);
        } else {
            Log.v(TAG, "use permission : " + permission);
            WGPlatform.WGSetPermission(permission);
        }

        // A new MSDKObserver is registered on each successful initialize. It reads this
        // singleton's fields, so the internal callbacks keep working when it is replaced.
        MSDKObserver msdkObserver = new MSDKObserver();
        WGPlatform.WGSetObserver(msdkObserver);
        // The observer is registered first so that any notification produced while handling the
        // activity's intent already reaches MSDKObserver.
        WGPlatform.handleCallback(activity.getIntent());

        return true;
    }
    
    /**
     * Forwards the activity result to MSDK. Like the other lifecycle hooks below, it does nothing
     * when Utils.checkSDK reports the SDK as absent for the QQ channel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(false == Utils.checkSDK(Channel.QQ)) {
            return;
        }

        WGPlatform.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * MSDK needs the activity here, so when the session has lost it only an error is logged.
     */
    public void onDestroy() {
        if(false == Utils.checkSDK(Channel.QQ)) {
            return;
        }

        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null");
        } else {
            WGPlatform.onDestory(activity);
        }
    }

    /**
     * The pause, resume and stop hooks are plain pass-throughs to WGPlatform behind the same QQ
     * SDK check.
     */
    public void onPause() {
        if(false == Utils.checkSDK(Channel.QQ)) {
            return;
        }

        WGPlatform.onPause();
    }

    public void onResume() {
        if(false == Utils.checkSDK(Channel.QQ)) {
            return;
        }

        WGPlatform.onResume();
    }

    public void onStop() {
        if(false == Utils.checkSDK(Channel.QQ)) {
            return;
        }

        WGPlatform.onStop();
    }

    /**
     * Returns MSDK's pf key unchanged and logs it. No SDK check is made, so this assumes
     * initialize has run.
     */
    public String getPfKey() {
        String pfkey = WGPlatform.WGGetPfKey();
        Log.d(TAG, "pfKey : " + pfkey);

        return pfkey;
    }

    /**
     * Passes buffer straight to WGPlatform.WGGetPf and returns its answer, again without an SDK
     * check.
     */
    public String getPf(String buffer) {
        String pf = WGPlatform.WGGetPf(buffer);
        Log.d(TAG, "pf : " + pf);

        return pf;
    }

    /**
     * When the SDK is absent, the callback, if any, is answered at once with null user key and
     * token. Otherwise the callback is stored and a login from locally saved data is started.
     */
    public void QQAutoSignIn(SignInCallback signInCallback) {
        if(false == Utils.checkSDK(Channel.QQ)) {
            Log.v(TAG, "MSDK not found");

            if (signInCallback != null) {
                Result result = new Result(196611, "MSDK not found");
                signInCallback.onSignIn(result, null, null);
            }

            return;
        }

        // A null callback leaves any earlier pending QQ auto sign-in callback in place, and the
        // login is still started.
        if (signInCallback == null) {
            Log.w(TAG, "signInCallback is null");
        } else {
            Log.v(TAG, "previous QQAutoSignInCallback : " + QQAutoSignInCallback);
            QQAutoSignInCallback = signInCallback;
            Log.v(TAG, "after QQAutoSignInCallback : " + QQAutoSignInCallback);

            Log.v(TAG, "QQAutoSignInCallback was set");
        }

        // The same local-info call serves both auto sign-ins. onLoginNotify picks which stored
        // callbacks to answer from the platform reported in the login result.
        WGPlatform.WGLoginWithLocalInfo();
    }

    /**
     * Interactive QQ login. The stored callback is answered later by onLoginNotify with the open
     * ID as user key and the QQ access token.
     */
    public void QQSignIn(SignInCallback signInCallback) {
        if(false == Utils.checkSDK(Channel.QQ)) {
            Log.e(TAG, "MSDK is not included.");

            if (signInCallback != null) {
                Result result = new Result(196611, "MSDK is not included.");
                signInCallback.onSignIn(result, null, null);
            }

            return;
        }

        if (signInCallback == null) {
            Log.w(TAG, "signInCallback is null");
        } else {
            Log.v(TAG, "previous QQSignInCallback : " + QQSignInCallback);
            QQSignInCallback = signInCallback;
            Log.v(TAG, "after QQSignInCallback : " + QQSignInCallback);

            Log.v(TAG, "QQSignInCallback was set");
        }

        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
    }

    /**
     * Mirrors QQAutoSignIn but checks the WeChat SDK and stores the callback in the WeChat slot.
     */
    public void weChatAutoSignIn(SignInCallback signInCallback) {
        if(false == Utils.checkSDK(Channel.WeChat)) {
            Log.v(TAG, "MSDK not found");

            if (signInCallback != null) {
                Result result = new Result(196611, "MSDK not found");
                signInCallback.onSignIn(result, null, null);
            }

            return;
        }

        if (signInCallback == null) {
            Log.w(TAG, "signInCallback is null");
        } else {
            Log.v(TAG, "previous weChatAutoSignInCallback : " + weChatAutoSignInCallback);
            weChatAutoSignInCallback = signInCallback;
            Log.v(TAG, "after weChatAutoSignInCallback : " + weChatAutoSignInCallback);

            Log.v(TAG, "weChatAutoSignInCallback was set");
        }

        WGPlatform.WGLoginWithLocalInfo();
    }

    /**
     * Interactive WeChat login. On success the callback receives the WeChat access token.
     */
    public void WeChatSignIn(SignInCallback signInCallback) {
        if(false == Utils.checkSDK(Channel.WeChat)) {
            Log.e(TAG, "MSDK is not included.");

            if (signInCallback != null) {
                Result result = new Result(196611, "MSDK is not included.");
                signInCallback.onSignIn(result, null, null);
            }

            return;
        }

        if (signInCallback == null) {
            Log.w(TAG, "signInCallback is null");
        } else {
            Log.v(TAG, "previous weChatSignInCallback : " + weChatSignInCallback);
            weChatSignInCallback = signInCallback;
            Log.v(TAG, "after weChatSignInCallback : " + weChatSignInCallback);

            Log.v(TAG, "weChatSignInCallback was set");
        }

        WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
    }

    /**
     * WGLogout returns synchronously, so the callback is answered immediately. Success maps to
     * code 0, and a false return maps to a failure Result. The stored tokens are not cleared here.
     */
    public void signOut(SignOutCallback signOutCallback) {
        if(false == Utils.checkSDK(Channel.QQ)) {
            Log.v(TAG, "MSDK not found");

            if (signOutCallback != null) {
                Result result = new Result(196611, "MSDK not found");
                signOutCallback.onSignOut(result);
            }

            return;
        }

        boolean signOut = WGPlatform.WGLogout();
        Log.d(TAG, "signOut " + signOut);

        if (signOutCallback != null) {
            Result result;

            if (signOut) {
                result = new Result(0, "Success");
            } else {
                result = new Result(65537, "WGPlatform.WGLogout() called, but return false");
            }

            signOutCallback.onSignOut(result);
        }
    }

    /**
     * Both arguments must be non-null. The listener is answered with success in every branch,
     * because WGSwitchUser's result is not checked.
     */
    public void selectChannelConnectOption(Session.ChannelConnectOption channelConnectOption, Session.SelectChannelConnectOptionListener listener) {
        Session.ChannelConnectOptionType type = channelConnectOption.getType();

        // Cancel asks MSDK not to switch users and leaves the stored channel data untouched.
        if (Session.ChannelConnectOptionType.Cancel == type) {
            WGPlatform.WGSwitchUser(false);
        } else {
            // Before switching, the saved QQ and WeChat channel IDs and tokens are cleared, so the
            // session no longer carries the previous account's channel identity.
            Context context = SessionImpl.getInstance().getApplicationContext();
            SessionDataManager.setChannelID(context, Channel.QQ, null);
            SessionDataManager.setChannelToken(context, Channel.QQ, null);
            SessionDataManager.setChannelID(context, Channel.WeChat, null);
            SessionDataManager.setChannelToken(context, Channel.WeChat, null);
            WGPlatform.WGSwitchUser(true);
        }
        Result result = new Result(0, "Success");
        listener.onSelect(result);
    }

    public String getQQAccessToken() {
        return QQAccessToken;
    }

    /**
     * Chooses which token is used for payment. If the session has no QQ channel ID, for example
     * after a WeChat-only login, the WeChat access token is returned. Otherwise the QQ pay token
     * is returned.
     */
    public String getPayToken() {
        Context context = SessionImpl.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getChannelID(Channel.QQ))) {
            Log.v(TAG, "pay token : weChatAccessToken");
            return weChatAccessToken;
        }

        Log.v(TAG, "pay token : payToken(QQ)");
        return payToken;
    }

    public String getWeChatAccessToken() {
        return weChatAccessToken;
    }

    public String getWeChatRefreshToken() {
        return weChatRefreshToken;
    }

    /**
     * This getter and the four below it return null for a null context. initialize treats null the
     * same as an empty value and fails.
     */
    public String getQQAppID(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }
        
        return Utils.getMetaDataString(context, KEY_QQ_APP_ID);
    }

    public String getQQAppKey(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }
        
        return Utils.getMetaDataString(context, KEY_QQ_APP_KEY);
    }

    public String getWeChatAppID(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }
        
        return Utils.getMetaDataString(context, KEY_WECHAT_APP_ID);
    }

    public String getWeChatAppKey(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }
        
        return Utils.getMetaDataString(context, KEY_WECHAT_APP_KEY);
    }

    public String getOfferID(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, KEY_OFFER_ID);
    }

    /**
     * When the SDK is absent, the listener is answered with two empty lists. Otherwise the
     * listener is stored, and the answer comes from onRelationNotify, directly for an empty list
     * or through the server lookup in requestProfiles.
     */
    public void requestQQFriends(QQ.RequestFriendsListener requestFriendsListener) {
        if(false == Utils.checkSDK(Channel.QQ)) {
            Log.v(TAG, "MSDK not found");

            if (requestFriendsListener != null) {
                Result result = new Result(196611, "MSDK not found");
                List<QQ.QQProfile> installed = new ArrayList<>();
                List<QQ.QQProfile> notInstalled = new ArrayList<>();
                requestFriendsListener.onReceived(result, installed, notInstalled);
            }

            return;
        }

        // Unlike the sign-in methods, a null listener here overwrites and so discards any pending
        // one.
        Log.v(TAG, "previous requestQQFriendsListener : " + requestQQFriendsListener);
        this.requestQQFriendsListener = requestFriendsListener;
        Log.v(TAG, "after requestQQFriendsListener : " + this.requestQQFriendsListener);

        Log.v(TAG, "requestQQFriendsListener was set");

        WGPlatform.WGQueryQQGameFriendsInfo();
    }

    /**
     * Only stores the value. initialize reads it later, so calling this after initialize has no
     * effect on MSDK.
     */
    public void setWGSetPermission(int permission) {
        Log.v(TAG, "previous permission : " + this.permission);
        this.permission = permission;
        Log.v(TAG, "after permission : " + permission);

        Log.v(TAG, "permission was set");
    }

    /**
     * Can be set at any time. MSDKObserver reads the field on each notification, and null stops
     * the forwarding.
     */
    public void setWGPlatformObserver(WGPlatformObserver wgPlatformObserver) {
        Log.v(TAG, "previous wgPlatformObserver : " + this.wgPlatformObserver);
        this.wgPlatformObserver = wgPlatformObserver;
        Log.v(TAG, "after wgPlatformObserver : " + wgPlatformObserver);

        Log.v(TAG, "wgPlatformObserver was set");
    }

    /**
     * WeChat counterpart of requestQQFriends, which stores the listener and starts the friends
     * query that onRelationNotify answers.
     */
    public void requestWeChatFriends(WeChat.RequestFriendsListener requestFriendsListener) {
        if(false == Utils.checkSDK(Channel.WeChat)) {
            Log.v(TAG, "MSDK not found");

            if (requestFriendsListener != null) {
                Result result = new Result(196611, "MSDK not found");
                List<WeChat.WeChatProfile> installed = new ArrayList<>();
                List<WeChat.WeChatProfile> notInstalled = new ArrayList<>();
                requestFriendsListener.onReceived(result, installed, notInstalled);
            }

            return;
        }

        Log.v(TAG, "previous requestWeChatFriendsListener : " + requestWeChatFriendsListener);
        this.requestWeChatFriendsListener = requestFriendsListener;
        Log.v(TAG, "after requestWeChatFriendsListener : " + this.requestWeChatFriendsListener);

        Log.v(TAG, "requestWeChatFriendsListener was set");

        WGPlatform.WGQueryWXGameFriendsInfo();
    }

    /**
     * When the SDK is absent, the listener receives an empty QQProfile. Otherwise the reply comes
     * from onRelationNotify's user-info branch.
     */
    public void requestMyQQProfile(QQ.RequestMyProfileListener requestMyProfileListener) {
        if(false == Utils.checkSDK(Channel.QQ)) {
            Log.v(TAG, "MSDK not found");

            if (requestMyProfileListener != null) {
                Result result = new Result(196611, "MSDK not found");
                requestMyProfileListener.onReceived(result, new QQ.QQProfile());
            }

            return;
        }

        Log.v(TAG, "previous requestMyQQProfileListener : " + requestMyQQProfileListener);
        this.requestMyQQProfileListener = requestMyProfileListener;
        Log.v(TAG, "after requestMyQQProfileListener : " + this.requestMyQQProfileListener);

        Log.v(TAG, "requestMyQQProfileListener was set");

        WGPlatform.WGQueryQQMyInfo();
    }

    /**
     * WeChat counterpart of requestMyQQProfile. It is answered in onRelationNotify's WeChat
     * user-info branch.
     */
    public void requestMyWeChatProfile(WeChat.RequestMyProfileListener requestMyProfileListener) {
        if(false == Utils.checkSDK(Channel.WeChat)) {
            Log.v(TAG, "MSDK not found");

            if (requestMyProfileListener != null) {
                Result result = new Result(196611, "MSDK not found");
                requestMyProfileListener.onReceived(result, new WeChat.WeChatProfile());
            }

            return;
        }

        Log.v(TAG, "previous requestMyWeChatProfileListener : " + requestMyWeChatProfileListener);
        this.requestMyWeChatProfileListener = requestMyProfileListener;
        Log.v(TAG, "after requestMyWeChatProfileListener : " + this.requestMyWeChatProfileListener);

        Log.v(TAG, "requestMyWeChatProfileListener was set");

        WGPlatform.WGQueryWXMyInfo();
    }

    /**
     * Turns one MSDK login result into a Result and answers the pending sign-in callbacks for the
     * reported platform. Each callback is called at most once and then cleared.
     */
    private void onLoginNotify(LoginRet loginRet) {
        Result result;
        EPlatform platform;

        // With no result there is no platform to route by, so all four pending callbacks get the
        // same failure with null user key and token.
        if (loginRet == null) {
            Log.e(TAG, "OnLoginNotify. ret is null");
            String msg = "ret is null";
            result = new Result("MSDK_DOMAIN", 65537, msg);

            if (QQSignInCallback != null) {
                QQSignInCallback.onSignIn(result, null, null);
                QQSignInCallback = null;
            }

            if (QQAutoSignInCallback != null) {
                QQAutoSignInCallback.onSignIn(result, null, null);
                QQAutoSignInCallback = null;
            }

            if (weChatSignInCallback != null) {
                weChatSignInCallback.onSignIn(result, null, null);
                weChatSignInCallback = null;
            }

            if (weChatAutoSignInCallback != null) {
                weChatAutoSignInCallback.onSignIn(result, null, null);
                weChatAutoSignInCallback = null;
            }

            return;
        } else {
            Log.d(TAG, "OnLoginNotify : " +loginRet.toString());
            platform = EPlatform.getEnum(loginRet.platform);
            Log.v(TAG, "EPlatform : " + platform);
        }

        String userKey = loginRet.open_id;
        Log.d(TAG, "userKey : " + userKey);
        int flag = loginRet.flag;
        Log.d(TAG, "flag : " + flag);

        // Flags 0 and 2005 are both treated as success, and only these store tokens. Any other
        // flag becomes a failure Result with the MSDK domain and the flag as code.
        switch (flag) {
        case 0:
        case 2005:
            result =  new Result(0, "Success");

            // A token type not in the listed cases is ignored, and a type missing from the vector
            // leaves the earlier stored value unchanged.
            Vector<TokenRet> tokenRets = loginRet.token;
            for (TokenRet tokenRet : tokenRets) {
                // token types: 1 QQ access, 2 QQ pay, 3 WeChat access, 5 WeChat refresh
                switch (tokenRet.type) {
                case 1:
                    QQAccessToken = tokenRet.value;
                    Log.d(TAG, "QQAccessToken received");
                    break;
                case 2:
                    payToken = tokenRet.value;
                    Log.d(TAG, "payToken received");
                    break;
                case 3:
                    weChatAccessToken = tokenRet.value;
                    Log.d(TAG, "weChatAccessToken received");
                    break;
                case 5:
                    weChatRefreshToken = tokenRet.value;
                    Log.d(TAG, "weChatRefreshToken received");
                    break;
                }
            }

            break;
        default:
            String desc = loginRet.desc;

            // An empty description is replaced with a fixed reference message, so the failure
            // Result always carries some text.
            if (TextUtils.isEmpty(desc)) {
                String msg = "see http://wiki.dev.4g.qq.com/v2/KO_KR/android/index.html#!const.md#콜백 표시 eFlag";
                result = new Result("MSDK_DOMAIN", loginRet.flag, msg);
            } else {
                result = new Result("MSDK_DOMAIN", loginRet.flag, desc);
            }

            break;
        }

        // Even on failure the callbacks receive the user key and whatever token field is currently
        // stored, which may come from an earlier login. Weixin answers only the WeChat callbacks,
        // and QQ answers only the QQ callbacks.
        switch (platform) {
        case ePlatform_Weixin:
            if (weChatSignInCallback != null) {
                weChatSignInCallback.onSignIn(result, userKey, weChatAccessToken);
                weChatSignInCallback = null;
            }

            if (weChatAutoSignInCallback != null) {
                weChatAutoSignInCallback.onSignIn(result, userKey, weChatAccessToken);
                weChatAutoSignInCallback = null;
            }

            break;
        case ePlatform_QQ:
            if (QQSignInCallback != null) {
                QQSignInCallback.onSignIn(result, userKey, QQAccessToken);
                QQSignInCallback = null;
            }

            if (QQAutoSignInCallback != null) {
                QQAutoSignInCallback.onSignIn(result, userKey, QQAccessToken);
                QQAutoSignInCallback = null;
            }

            break;
        // Any other platform value answers all four pending callbacks, so no waiting caller is
        // left behind.
        default:
            if (QQSignInCallback != null) {
                QQSignInCallback.onSignIn(result, userKey, QQAccessToken);
                QQSignInCallback = null;
            }

            if (QQAutoSignInCallback != null) {
                QQAutoSignInCallback.onSignIn(result, userKey, QQAccessToken);
                QQAutoSignInCallback = null;
            }

            if (weChatSignInCallback != null) {
                weChatSignInCallback.onSignIn(result, userKey, weChatAccessToken);
                weChatSignInCallback = null;
            }

            if (weChatAutoSignInCallback != null) {
                weChatAutoSignInCallback.onSignIn(result, userKey, weChatAccessToken);
                weChatAutoSignInCallback = null;
            }

            break;
        }
    }

    /**
     * Handles profile and friends replies. For flag 0, the request kind is chosen by a substring
     * of desc. Any other flag fails every pending relation listener.
     */
    private void onRelationNotify(RelationRet ret) {
        // A null reply cannot be matched to a request, so every pending profile and friends
        // listener gets the same failure.
        if (ret == null) {
            Log.e(TAG, "onRelationNotify. ret is null");
            String msg = "ret is null";
            Result result = new Result("MSDK_DOMAIN", 65537, msg);
            responseRelationIsError(result);
            return;
        }

        Log.d(TAG, "onRelationNotify : " + ret.toString());
        EPlatform platform = EPlatform.getEnum(ret.platform);
        Log.v(TAG, "EPlatform : " + platform);
        String desc = ret.desc;
        Log.v(TAG, "Desc : " + desc);

        Result result;

        switch (ret.flag) {
        case 0:
            Log.v(TAG, "requestSuccess");

            // If desc is empty or matches none of the four markers, no listener is answered and
            // all of them stay pending.
            if (!TextUtils.isEmpty(desc)) {
                // A QQ user-info reply must contain exactly one person. Zero, several or a null
                // vector produce a failure Result, and the listener still receives the empty
                // profile created above.
                if (desc.contains("QueryQQUserInfo")) {
                    Vector<PersonInfo> persons = ret.persons;
                    QQ.QQProfile profile = new QQ.QQProfile();

                    if (persons == null) {
                        Log.e(TAG, "persons is null");
                        String msg = "persons is null";
                        result = new Result("MSDK_DOMAIN", 65538, msg);
                    } else {
                        if (1 == persons.size()) {
                            PersonInfo personInfo = persons.get(0);
                            Log.v(TAG, "PersonInfo : " + personInfo);

                            SessionImpl sessionImpl = SessionImpl.getInstance();
                            // The profile is filled from MSDK data, then its player ID and QQ ID
                            // are taken from the current session and not from the reply.
                            profile.parse(personInfo);
                            profile.setPlayerID(sessionImpl.getPlayerID());
                            profile.setQQID(sessionImpl.getChannelID(Channel.QQ));
                            result = new Result(0, "Success");
                        } else {
                            String msg = "expected persons size 1. but " + persons.size();
                            Log.e(TAG, msg);
                            result = new Result("MSDK_DOMAIN", 65538, msg);
                        }
                    }

                    // The listener may have been replaced or cleared since the request, and then
                    // the built result is dropped.
                    if (requestMyQQProfileListener != null) {
                        requestMyQQProfileListener.onReceived(result, profile);
                        this.requestMyQQProfileListener = null;
                    }
                } else if (desc.contains("QueryQQFriends")) {
                    Vector<PersonInfo> persons = ret.persons;


                    // No friends is a success with two empty lists, so no server lookup is made.
                    if (persons == null || persons.size() == 0) {
                        Log.v(TAG, "persons is null or empty");
                        responseQQFriendsSuccess(null);
                        return;
                    }

                    // Friends are not answered here. requestProfiles asks the server which friends
                    // are players and answers the listener from its HTTP callback.
                    requestProfiles(Channel.QQ, persons);
                } else if (desc.contains("QueryWXUserInfo")) {
                    // Same single-person rule as the QQ user-info branch, but the profile's WeChat
                    // ID comes from the session's WeChat channel ID.
                    Vector<PersonInfo> persons = ret.persons;
                    WeChat.WeChatProfile profile = new WeChat.WeChatProfile();

                    if (persons == null) {
                        Log.e(TAG, "persons is null");
                        String msg = "persons is null";
                        result = new Result("MSDK_DOMAIN", 65538, msg);
                    } else {
                        if (1 == persons.size()) {
                            PersonInfo personInfo = persons.get(0);
                            Log.v(TAG, "PersonInfo : " + personInfo);

                            SessionImpl sessionImpl = SessionImpl.getInstance();
                            profile.parse(personInfo);
                            profile.setPlayerID(sessionImpl.getPlayerID());
                            profile.setWeChatID(sessionImpl.getChannelID(Channel.WeChat));
                            result = new Result(0, "Success");
                        } else {
                            String msg = "expected persons size 1. but " + persons.size();
                            Log.e(TAG, msg);
                            result = new Result("MSDK_DOMAIN", 65538, msg);
                        }
                    }

                    if (requestMyWeChatProfileListener != null) {
                        requestMyWeChatProfileListener.onReceived(result, profile);
                        this.requestMyWeChatProfileListener = null;
                    }
                } else if (desc.contains("QueryWXFriends")) {
                    // Same handling as QQ friends: an empty list succeeds at once, and anything
                    // else goes to requestProfiles with the WeChat channel.
                    Vector<PersonInfo> persons = ret.persons;

                    if (persons == null || persons.size() == 0) {
                        Log.v(TAG, "persons is null or empty");
                        responseWeChatFriendsSuccess(null);
                        return;
                    }

                    requestProfiles(Channel.WeChat, persons);
                }
            }
            break;
        default:
            // As in onLoginNotify, an empty desc is replaced with a fixed reference message before
            // the failure is sent.
            if (TextUtils.isEmpty(desc)) {
                String msg = "see http://wiki.dev.4g.qq.com/v2/KO_KR/android/index.html#!const.md#콜백 표시 eFlag";
                result = new Result("MSDK_DOMAIN", ret.flag, msg);
            } else {
                result = new Result("MSDK_DOMAIN", ret.flag, desc);
            }

            responseRelationIsError(result);

            break;
        }
    }

    /**
     * Sends one failure to each of the four pending relation listeners, with empty profiles or
     * empty lists, and clears each one.
     */
    private void responseRelationIsError(Result result) {
        if (requestMyQQProfileListener != null) {
            requestMyQQProfileListener.onReceived(result, new QQ.QQProfile());
            requestMyQQProfileListener = null;
        }

        if (requestQQFriendsListener != null) {
            List<QQ.QQProfile> installed = new ArrayList<>();
            List<QQ.QQProfile> notInstalled = new ArrayList<>();
            requestQQFriendsListener.onReceived(result, installed, notInstalled);
            requestQQFriendsListener = null;
        }

        if (requestMyWeChatProfileListener != null) {
            requestMyWeChatProfileListener.onReceived(result, new WeChat.WeChatProfile());
            requestMyWeChatProfileListener = null;
        }

        if (requestWeChatFriendsListener != null) {
            List<WeChat.WeChatProfile> installed = new ArrayList<>();
            List<WeChat.WeChatProfile> notInstalled = new ArrayList<>();
            requestWeChatFriendsListener.onReceived(result, installed, notInstalled);
            requestWeChatFriendsListener = null;
        }
    }

    /**
     * Builds one profile per friend, keyed by its parsed channel ID, and sends the friends' open
     * IDs to the auth server. When the reply arrives, the friends the server knows as players get
     * a player ID. Only one of the two maps is filled, depending on channel.
     */
    private void requestProfiles(final Channel channel, Vector<PersonInfo> persons) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = sessionImpl.getActivity();
        String url = sessionImpl.getUrl("authUrl");
        String deviceKey = sessionImpl.getDeviceKey();
        String playerID = sessionImpl.getPlayerID();
        String channelCode = channel.getChannelCode();
        String gameCode = Configuration.getGameCode();
        String gameToken = sessionImpl.getGameToken();
        // The lists and maps are final because the anonymous listener below reads them after this
        // method has returned.
        final List<String> externalIDs = new ArrayList<>();
        final Map<String, QQ.QQProfile> QQProfileMap = new HashMap<>();
        final Map<String, WeChat.WeChatProfile> weChatProfileMap = new HashMap<>();

        // A second person that parses to the same channel ID replaces the first in the map, so the
        // final lists can hold fewer entries than persons.
        for (PersonInfo personInfo : persons) {
            externalIDs.add(personInfo.openId);

            if (channel.equals(Channel.QQ)) {
                QQ.QQProfile qqProfile = new QQ.QQProfile();
                qqProfile.parse(personInfo);
                QQProfileMap.put(qqProfile.getQQID(), qqProfile);
            } else {
                WeChat.WeChatProfile weChatProfile = new WeChat.WeChatProfile();
                weChatProfile.parse(personInfo);
                weChatProfileMap.put(weChatProfile.getWeChatID(), weChatProfile);
            }
        }


        // Runs when the HTTP call completes. Each path ends in exactly one success or fail answer
        // for the channel's friends listener.
        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // A transport failure passes the network Result on unchanged. A successful
                // transport still needs resultCode 200 in the JSON body.
                if (result.isSuccess()){
                    try {
                        JSONObject json = new JSONObject(response);
                        int resultCode = json.getInt("resultCode");

                        if (200 != resultCode) {
                            String msg = "Result code : " + resultCode;
                            result = new Result(65538, msg);
                            if (channel.equals(Channel.QQ)) {
                                responseQQFriendsFail(result);
                            } else {
                                responseWeChatFriendsFail(result);
                            }

                            return;
                        }

                        // Missing resultData, players or resultCode throws JSONException, which
                        // the catch below turns into a failure.
                        JSONObject resultData = json.getJSONObject("resultData");
                        JSONArray players = resultData.getJSONArray("players");

                        // attach the player ID of each friend who already plays the game
                        for (int i = 0; i < players.length(); i++) {
                            JSONObject player = players.optJSONObject(i);
                            if (player == null) {
                                continue;
                            }

                            // A missing playerId gives null and a missing channel ID gives an
                            // empty string, so isEmpty skips both cases. So do null array
                            // elements.
                            String playerId = player.optString("playerId", null);
                            String channelId = player.optString(channel.getIdKey());
                            if (TextUtils.isEmpty(playerId) || TextUtils.isEmpty(channelId)) {
                                continue;
                            }

                            // Only IDs that were sent are updated. Example: three friends sent,
                            // and the server lists two of them with player IDs. Two profiles get a
                            // player ID, and the third stays without one.
                            if (channel.equals(Channel.QQ)) {
                                if (QQProfileMap.containsKey(channelId)) {
                                    QQProfileMap.get(channelId).setPlayerID(playerId);
                                }
                            } else {
                                if (weChatProfileMap.containsKey((channelId))) {
                                    weChatProfileMap.get(channelId).setPlayerID(playerId);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply discards any player IDs already set and fails the
                        // whole request.
                        e.printStackTrace();
                        String msg = "No players data";
                        result = new Result(196613, msg);
                        if (channel.equals(Channel.QQ)) {
                            responseQQFriendsFail(result);
                        } else {
                            responseWeChatFriendsFail(result);
                        }

                        return;
                    }

                    // This is reached only when the whole players array was read, and the split
                    // into players and non-players happens in the success method.
                    if (channel.equals(Channel.QQ)) {
                        responseQQFriendsSuccess(QQProfileMap);
                    } else {
                        responseWeChatFriendsSuccess(weChatProfileMap);
                    }
                } else {
                    if (channel.equals(Channel.QQ)) {
                        responseQQFriendsFail(result);
                    } else {
                        responseWeChatFriendsFail(result);
                    }
                }
            }
        };

        // The request carries the session's device key, player ID and game token with the channel
        // and game codes. The lookup uses the activity's application context, so the activity must
        // still exist.
        SessionNetwork.profiles(activity.getApplicationContext(), url, deviceKey,
                playerID, channelCode, gameCode, externalIDs, gameToken, httpAsyncTaskListener);
    }

    /**
     * Answers the pending QQ friends listener with the given failure and two empty lists. Without
     * a listener, nothing happens.
     */
    private void responseQQFriendsFail(Result result) {
        if (requestQQFriendsListener != null) {
            List<QQ.QQProfile> installed = new ArrayList<>();
            List<QQ.QQProfile> notInstalled = new ArrayList<>();
            requestQQFriendsListener.onReceived(result, installed, notInstalled);
            requestQQFriendsListener = null;
        }
    }

    private void responseWeChatFriendsFail(Result result) {
        if (requestWeChatFriendsListener != null) {
            List<WeChat.WeChatProfile> installed = new ArrayList<>();
            List<WeChat.WeChatProfile> notInstalled = new ArrayList<>();
            requestWeChatFriendsListener.onReceived(result, installed, notInstalled);
            requestWeChatFriendsListener = null;
        }
    }

    /**
     * A profile with a non-empty player ID goes to installed and any other profile goes to
     * notInstalled. A null map counts as no friends. HashMap order means the list order is not
     * fixed.
     */
    private void responseQQFriendsSuccess(Map<String, QQ.QQProfile> QQProfileMap) {
        List<QQ.QQProfile> installed = new ArrayList<>();
        List<QQ.QQProfile> notInstalled = new ArrayList<>();

        if (QQProfileMap == null) {
            QQProfileMap = new HashMap<>();
        }

        for (String key : QQProfileMap.keySet()) {
            QQ.QQProfile profile = QQProfileMap.get(key);

            if (profile == null)
                continue;

            // Example: a map of three profiles where two have player IDs gives installed of size 2
            // and notInstalled of size 1.
            if (TextUtils.isEmpty(profile.getPlayerID())) {
                notInstalled.add(profile);
            } else {
                installed.add(profile);
            }
        }

        Result result = new Result(0, "Success");
        // The counts are logged even when no listener is waiting to receive the lists.
        ZalvovanLog.getBuddyList(installed.size(), notInstalled.size(), Channel.QQ);

        if (requestQQFriendsListener != null) {
            requestQQFriendsListener.onReceived(result, installed, notInstalled);
            requestQQFriendsListener = null;
        }
    }

    /**
     * Same split and logging as the QQ version, for WeChat profiles and the WeChat friends
     * listener.
     */
    private void responseWeChatFriendsSuccess(Map<String, WeChat.WeChatProfile> weChatProfileMap) {
        List<WeChat.WeChatProfile> installed = new ArrayList<>();
        List<WeChat.WeChatProfile> notInstalled = new ArrayList<>();

        if (weChatProfileMap == null) {
            weChatProfileMap = new HashMap<>();
        }

        for (String key : weChatProfileMap.keySet()) {
            WeChat.WeChatProfile profile = weChatProfileMap.get(key);

            if (profile == null)
                continue;

            if (TextUtils.isEmpty(profile.getPlayerID())) {
                notInstalled.add(profile);
            } else {
                installed.add(profile);
            }
        }

        Result result = new Result(0, "Success");
        ZalvovanLog.getBuddyList(installed.size(), notInstalled.size(), Channel.WeChat);

        if (requestWeChatFriendsListener != null) {
            requestWeChatFriendsListener.onReceived(result, installed, notInstalled);
            requestWeChatFriendsListener = null;
        }
    }

    /**
     * Receives the sign-in outcome. userKey and accessToken are null when the SDK is absent or the
     * login result was null.
     */
    public interface SignInCallback {
        public void onSignIn(Result result, String userKey, String accessToken);
    }

    /**
     * Receives the sign-out outcome, which is reported synchronously by signOut.
     */
    public interface SignOutCallback {
        public void onSignOut(Result result);
    }

    /**
     * Inner class, so it reads this singleton's callback and observer fields directly. Every
     * notification goes first to the game observer, if set.
     */
    public class MSDKObserver implements WGPlatformObserver {

        /**
         * Returns the game observer's extra crash text, or null when no observer is set.
         */
        @Override
        public String OnCrashExtMessageNotify() {
            Log.d(TAG, "OnCrashExtMessageNotify");

            if (wgPlatformObserver != null) {
                return wgPlatformObserver.OnCrashExtMessageNotify();
            }

            return null;
        }

        @Override
        public void OnFeedbackNotify(int flag, String desc) {
            Log.d(TAG, "OnFeedbackNotify. flag : " + flag + ", desc " + desc);

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnFeedbackNotify(flag, desc);
            }
        }

        @Override
        public void OnLocationGotNotify(LocationRet ret) {
            Log.d(TAG, "OnLocationGotNotify : " + ret.toString());

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnLocationGotNotify(ret);
            }
        }

        @Override
        public void OnLocationNotify(RelationRet ret) {
            Log.d(TAG, "OnLocationNotify : " + ret.toString());

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnLocationNotify(ret);
            }
        }

        /**
         * The game observer sees the raw result before onLoginNotify answers and clears the
         * sign-in callbacks.
         */
        @Override
        public void OnLoginNotify(LoginRet ret) {
            Log.d(TAG, "OnLoginNotify");

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnLoginNotify(ret);
            }

            onLoginNotify(ret);
        }

        /**
         * Forwards to the game observer first, then lets onRelationNotify answer the pending
         * profile or friends listener.
         */
        @Override
        public void OnRelationNotify(RelationRet ret) {
            Log.d(TAG, "OnRelationNotify");

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnRelationNotify(ret);
            }

            onRelationNotify(ret);
        }

        @Override
        public void OnShareNotify(ShareRet ret) {
            Log.d(TAG, "OnShareNotify : " + ret.toString());

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnShareNotify(ret);
            }
        }

        @Override
        public void OnWakeupNotify(WakeupRet wakeupRet) {
            Log.d(TAG, "OnWakeupNotify : " + wakeupRet);

            if (wgPlatformObserver != null) {
                wgPlatformObserver.OnWakeupNotify(wakeupRet);
            }
        }

    }

    /**
     * Holds the singleton. The class is loaded on first access from getInstance.
     */
    private static class TencentImplHolder {
        static final MSDKImpl instance = new MSDKImpl();
    }
}
