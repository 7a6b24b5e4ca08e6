/*
 * Connects the app to the COSDK login, logout and payment API through one shared instance.
 * initialize registers a single COSDKListener with COSDKApi. Each notification is first forwarded
 * to an optional app-supplied listener and then handled here: login and logout results become
 * Result objects for the callbacks stored by signIn, autoSignIn and signOut, and payment results
 * are rebroadcast as an Intent limited to the app's own package. The public entry points check
 * Utils.checkSDK(Channel.CO) first, and when that fails they report a Result or do nothing instead
 * of calling COSDKApi. initialize has to run first so the listener is in place when notifications
 * arrive.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.cosdk.api.COSDKApi;
import com.tencent.cosdk.api.COSDKListener;
import com.tencent.cosdk.api.LoginRet;
import com.tencent.cosdk.api.LogoutRet;
import com.tencent.cosdk.api.PageRet;
import com.tencent.cosdk.api.PayRet;
import com.tencent.cosdk.framework.consts.eFlag;

import net.zalvovan.Channel;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.util.Utils;

public class COImpl {
    /**
     * These meta-data keys are read from the app's manifest through Utils.getMetaDataString by the
     * three getters at the end of the class. The app-id value is also attached to each payment
     * broadcast.
     */
    public static final String KEY_COSDK_GLOBAL_APP_ID = "cosdk.global.app.id";
    public static final String KEY_COSDK_APP_SECRET = "cosdk.global.app.secret";
    public static final String KEY_COSDK_GLOBAL_APP_KEY = "cosdk.global.app.key";

    /**
     * openId and accessToken are null on every failure path. On success they come from
     * LoginRet.p_openid and LoginRet.p_accesstoken.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String openId, String accessToken);
    }

    public interface SignOutCallback {
        void onSignOut(Result result);
    }

    private final String TAG = COImpl.class.getSimpleName();

    /**
     * The holder idiom creates the instance on the first getInstance call, and JVM class
     * initialization guarantees this happens only once.
     */
    private static class COImplHolder {
        static final COImpl instance = new COImpl();
    }

    /**
     * Each slot holds at most one pending callback, and a newer request replaces the older one.
     * Both sign-in slots are nulled after they are invoked, so a later login notification does not
     * reach them again.
     */
    private SignInCallback signInCallback = null;
    private SignInCallback autoSignInCallback = null;
    private SignOutCallback signOutCallback = null;
    /**
     * This optional app listener gets every raw COSDK notification before the internal handling
     * runs. It is read at each notification, so changes made through setCOSDKListener take effect
     * immediately.
     */
    private COSDKListener cosdkListener = null;

    public static COImpl getInstance() {
        return COImplHolder.instance;
    }

    /**
     * A single login notification settles both sign-in slots with the same outcome. If signIn and
     * autoSignIn are both pending, both get the same openId and token.
     */
    private void onLoginNotify(LoginRet loginRet) {
        Result result;
        String userKey = null;
        String accessToken = null;
        String message;

        // A null notification is reported to both pending callbacks as a failure with code 65538
        // and null credentials.
        if (loginRet == null) {
            Log.e(TAG, "loginRet is null");

            if (signInCallback != null) {
                result = new Result(65538, "loginRet is null");
                signInCallback.onSignIn(result, userKey, accessToken);
                signInCallback = null;
            }

            if (autoSignInCallback != null) {
                result = new Result(65538, "loginRet is null");
                autoSignInCallback.onSignIn(result, userKey, accessToken);
                autoSignInCallback = null;
            }
        } else {
            // A ret value other than SUCC or FAIL matches no case, so both callbacks stay pending.
            switch (loginRet.ret) {
                case SUCC:
                    userKey = loginRet.p_openid;
                    accessToken = loginRet.p_accesstoken;

                    Log.d(TAG, "userKey : " + userKey);

                    if (signInCallback != null) {
                        result = new Result(0, "Success");
                        signInCallback.onSignIn(result, userKey, accessToken);
                        signInCallback = null;
                    }

                    if (autoSignInCallback != null) {
                        result = new Result(0, "Success");
                        autoSignInCallback.onSignIn(result, userKey, accessToken);
                        autoSignInCallback = null;
                    }

                    break;
                case FAIL:
                    int errorCode = loginRet.error_code;

                    // Cancellation (-10108) is given its own code, 131073, so callers can tell it
                    // apart from other failures. Any other code falls to 65538 with the SDK's
                    // text. For example, error_code -5 with msg "x" gives "errorCode : -5, message
                    // : x".
                    switch (errorCode) {
                        case -10108:
                            Log.d(TAG, "user canceled");
                            result = new Result(131073, "user canceled");
                            break;
                        default:
                            message = "errorCode : " + errorCode + ", message : " + loginRet.msg;
                            result = new Result(65538, message);
                    }

                    // The single result object built above is passed to both callbacks.
                    if (signInCallback != null) {
                        signInCallback.onSignIn(result, userKey, accessToken);
                        signInCallback = null;
                    }

                    if (autoSignInCallback != null) {
                        autoSignInCallback.onSignIn(result, userKey, accessToken);
                        autoSignInCallback = null;
                    }

                    break;
            }
        }
    }

    /**
     * The stored sign-out callback is never nulled here. It therefore keeps receiving later logout
     * notifications, including ones that did not start from signOut.
     */
    private void onLogoutNotify(LogoutRet logoutRet) {
        Result result;
        String message;

        if (logoutRet == null) {
            Log.e(TAG, "logoutRet is null");

            if (signOutCallback != null) {
                result = new Result(65538, "logoutRet is null");
                signOutCallback.onSignOut(result);
            }
        } else {
            switch (logoutRet.ret) {
                case SUCC:
                    if (signOutCallback != null) {
                        result = new Result(0, "Success");
                        signOutCallback.onSignOut(result);
                    }
                    break;

                case FAIL:
                    message = "errorCode : " + logoutRet.error_code + ", message : " + logoutRet.msg;

                    Log.e(TAG, message);
                    if (signOutCallback != null) {
                        result = new Result(65538, message);
                        signOutCallback.onSignOut(result);
                    }
                    break;
            }
        }
    }

    /**
     * The context comes from SessionImpl. If it is null, nothing is broadcast and the payment
     * result is only seen by the forwarded listener. A null payRet is replaced by a FAIL PayRet so
     * that receivers still get a failure broadcast.
     */
    private void broadcastPayRetForIAP(PayRet payRet) {
        final Context context = SessionImpl.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            if (payRet == null) {
                Log.e(TAG, "payRet is null");
                payRet = new PayRet();
                payRet.ret = eFlag.FAIL;
                payRet.msg = "payRet is null";
            }

            // setPackage limits delivery to receivers inside this app's own package.
            Intent intent = new Intent("net.zalvovan.m.billing.raven.cn.cosdk.ACTION_PURCHASED");
            intent.setPackage(context.getPackageName());

            // The boolean "eFlag" extra is true only for SUCC and false for any other ret. For
            // example, a null payRet becomes FAIL with msg "payRet is null", giving false, and its
            // error_code keeps the value a new PayRet starts with.
            switch (payRet.ret) {
                case SUCC:
                    intent.putExtra("eFlag", true);
                    break;
                default:
                    intent.putExtra("eFlag", false);
                    break;
            }

            intent.putExtra("error_code", payRet.error_code);
            intent.putExtra("msg", payRet.msg);
            intent.putExtra("pay_order", payRet.pay_order);
            intent.putExtra("appid", getGlobalAppID(context));

            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns false only for a null activity, and in that case COSDKApi is not touched. Unlike the
     * other entry points, it does not check Utils.checkSDK before calling COSDKApi.init and
     * setListener.
     */
    public boolean initialize(final Activity activity) {
        boolean result = false;

        if (activity == null) {
            Log.e(TAG, "activity is null");
        } else {
            result = true;

            COSDKApi.init(activity);

            // Forwarding runs before the internal handlers, so the app listener sees each result
            // before the pending callbacks are invoked and cleared. Page-closed events are only
            // forwarded.
            COSDKApi.setListener(new COSDKListener() {
                @Override
                public void OnLoginNotify(LoginRet loginRet) {
                    Log.v(TAG, "OnLoginNotify " + loginRet);

                    if (cosdkListener != null) {
                        cosdkListener.OnLoginNotify(loginRet);
                    }

                    onLoginNotify(loginRet);
                }

                @Override
                public void OnLogoutNotify(LogoutRet logoutRet) {
                    Log.v(TAG, "OnLogoutNotify " + logoutRet);

                    if (cosdkListener != null) {
                        cosdkListener.OnLogoutNotify(logoutRet);
                    }

                    onLogoutNotify(logoutRet);
                }

                @Override
                public void OnPageClosed(PageRet pageRet) {
                    Log.v(TAG, "OnPageClosed " + pageRet);

                    if (cosdkListener != null) {
                        cosdkListener.OnPageClosed(pageRet);
                    }
                }

                @Override
                public void OnPayNotify(PayRet payRet) {
                    Log.v(TAG, "OnPayNotify " + payRet);

                    if (cosdkListener != null) {
                        cosdkListener.OnPayNotify(payRet);
                    }

                    broadcastPayRetForIAP(payRet);
                }
            });
        }

        return result;
    }

    /**
     * If the SDK check fails, the callback gets code 196611 at once and login is never started. A
     * null callback still starts login, and the outcome then reaches only a pending autoSignIn
     * callback, if there is one. A non-null callback replaces any earlier pending one, which will
     * then never be called.
     */
    public void signIn(SignInCallback signInCallback) {
        Result result;

        if (!Utils.checkSDK(Channel.CO)) {
            Log.v(TAG, "COSDK not found");

            if (signInCallback != null) {
                result = new Result(196611, "COSDK not found");
                signInCallback.onSignIn(result, null, null);
            }
        } else {
            if (signInCallback == null) {
                Log.w(TAG, "signInCallback is null");
            } else {
                Log.v(TAG, "previous signInCallback : " + this.signInCallback);
                this.signInCallback = signInCallback;
                Log.v(TAG, "after signInCallback : " + this.signInCallback);
                Log.v(TAG, "signInCallback was set");
            }

            COSDKApi.login("signIn");
        }
    }

    /**
     * Unlike signIn, this also needs a non-empty channel ID for Channel.CO from SessionImpl.
     * TextUtils.isEmpty is true for both null and "", and either case reports code 196609 without
     * starting login.
     */
    public void autoSignIn(SignInCallback autoSignInCallback) {
        Result result;

        if (!Utils.checkSDK(Channel.CO)) {
            Log.v(TAG, "COSDK not found");

            if (autoSignInCallback != null) {
                result = new Result(196611, "COSDK not found");
                autoSignInCallback.onSignIn(result, null, null);
            }
        } else {
            if (TextUtils.isEmpty(SessionImpl.getInstance().getChannelID(Channel.CO))) {
                Log.w(TAG, "channelID is null");

                if (autoSignInCallback != null) {
                    String message = "channelID is null. couldn't execute login process";
                    result = new Result(196609, message);
                    autoSignInCallback.onSignIn(result, null, null);
                }
            } else {
                if (autoSignInCallback == null) {
                    Log.w(TAG, "signInCallback is null");
                } else {
                    Log.v(TAG, "previous autoSignInCallback : " + this.autoSignInCallback);
                    this.autoSignInCallback = autoSignInCallback;
                    Log.v(TAG, "after autoSignInCallback : " + this.autoSignInCallback);
                    Log.v(TAG, "autoSignInCallback was set");
                }

                COSDKApi.login("autoSignIn");
            }
        }
    }

    /**
     * Works like signIn. The callback stays stored after it is used (see onLogoutNotify), and the
     * SDK-missing path reports 196611 without calling logout.
     */
    public void signOut(SignOutCallback signOutCallback) {
        Result result;

        if (!Utils.checkSDK(Channel.CO)) {
            Log.v(TAG, "COSDK not found");

            if (signOutCallback != null) {
                result = new Result(196611, "COSDK not found");
                signOutCallback.onSignOut(result);
            }
        } else {
            if (signOutCallback == null) {
                Log.w(TAG, "signOutCallback is null");
            } else {
                Log.v(TAG, "previous signOutCallback : " + this.signOutCallback);
                this.signOutCallback = signOutCallback;
                Log.v(TAG, "after signOutCallback : " + signOutCallback);
                Log.v(TAG, "signOutCallback was set");
            }

            COSDKApi.logout("signOut");
        }
    }

    /**
     * The activity result is passed on only when the SDK check passes, so it is silently dropped
     * otherwise.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Utils.checkSDK(Channel.CO)) {
            COSDKApi.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Like onPause, onResume and onStop below, this uses the activity held by SessionImpl rather
     * than a parameter. A null activity is logged and the COSDKApi call is skipped.
     */
    public void onDestroy() {
        if (Utils.checkSDK(Channel.CO)) {
            Activity activity = SessionImpl.getInstance().getActivity();

            if (activity == null) {
                Log.e(TAG, "activity is null");
            } else {
                COSDKApi.onDestroy(activity);
            }
        }
    }

    public void onPause() {
        if (Utils.checkSDK(Channel.CO)) {
            Activity activity = SessionImpl.getInstance().getActivity();

            if (activity == null) {
                Log.e(TAG, "activity is null");
            } else {
                COSDKApi.onPause(activity);
            }
        }
    }

    public void onResume() {
        if (Utils.checkSDK(Channel.CO)) {
            Activity activity = SessionImpl.getInstance().getActivity();

            if (activity == null) {
                Log.e(TAG, "activity is null");
            } else {
                COSDKApi.onResume(activity);
            }
        }
    }

    public void onStop() {
        if (Utils.checkSDK(Channel.CO)) {
            Activity activity = SessionImpl.getInstance().getActivity();

            if (activity == null) {
                Log.e(TAG, "activity is null");
            } else {
                COSDKApi.onStop(activity);
            }
        }
    }

    /**
     * A null context returns null without reading meta-data. The other two getters follow the same
     * pattern with their own keys.
     */
    public String getGlobalAppID(Context context) {
        String ret;

        if (context == null) {
            Log.e(TAG, "context is null");
            ret = null;
        } else {
            ret = Utils.getMetaDataString(context, KEY_COSDK_GLOBAL_APP_ID);
        }

        return ret;
    }

    public String getAppSecret(Context context) {
        String ret;

        if (context == null) {
            Log.e(TAG, "context is null");
            ret = null;
        } else {
            ret = Utils.getMetaDataString(context, KEY_COSDK_APP_SECRET);
        }

        return ret;
    }

    public String getGlobalAppKey(Context context) {
        String ret;

        if (context == null) {
            Log.e(TAG, "context is null");
            ret = null;
        } else {
            ret = Utils.getMetaDataString(context, KEY_COSDK_GLOBAL_APP_KEY);
        }

        return ret;
    }

    /**
     * Passing null stops the forwarding. This can be called before or after initialize, because
     * the registered listener reads this field each time a notification arrives.
     */
    public void setCOSDKListener(COSDKListener cosdkListener) {
        Log.v(TAG, "previous cosdkListener : " + this.cosdkListener);
        this.cosdkListener = cosdkListener;
        Log.v(TAG, "after cosdkListener : " + this.cosdkListener);
        Log.v(TAG, "cosdkListener was set");
    }
}
