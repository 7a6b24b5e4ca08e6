// Stand-in for Tencent COSDK's COSDKApi (com.tencent.cosdk.api): the CO account login. The SDK loads
// this class to decide that the CO channel is present. No Tencent server is called and no login page is
// shown: after init, a login signs in the one user of this device at once (the open id is made from the
// app id, manifest meta-data cosdk.global.app.id, the token from the app id and the time of issue); a
// logout ends it. The listener hears each on the main thread; before init a login fails. The lifecycle
// calls need no work. Nothing here takes a payment: a payment's result reaches the listener only when a
// test ends one (finishPayment), as COSDK's pay page would.
package com.tencent.cosdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cosdk.framework.consts.eFlag;

import java.util.UUID;
import java.util.function.Consumer;

public class COSDKApi {
    private static String appId;
    private static COSDKListener listener;

    public static synchronized void init(Activity activity) {
        Context context = activity.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object id = info.metaData == null ? null : info.metaData.get("cosdk.global.app.id");
            appId = id == null ? null : id.toString();
        } catch (PackageManager.NameNotFoundException e) {
            appId = null;
        }
    }

    public static synchronized void setListener(COSDKListener cosdkListener) {
        listener = cosdkListener;
    }

    public static String getCOSDKVersion() {
        return "stand-in";
    }

    public static synchronized void login(String tag) {
        final LoginRet ret = new LoginRet();
        if (appId == null) {
            ret.ret = eFlag.FAIL;
            ret.error_code = -1;
            ret.msg = "COSDK is not initialized";
        } else {
            ret.ret = eFlag.SUCC;
            ret.msg = tag;
            ret.p_openid = UUID.nameUUIDFromBytes(("user:" + appId).getBytes()).toString().replace("-", "");
            ret.p_accesstoken = UUID.nameUUIDFromBytes(
                    ("access:" + appId + ":" + System.currentTimeMillis()).getBytes()).toString();
        }
        notifyListener(target -> target.OnLoginNotify(ret));
    }

    public static synchronized void logout(String tag) {
        final LogoutRet ret = new LogoutRet();
        ret.ret = eFlag.SUCC;
        ret.msg = tag;
        notifyListener(target -> target.OnLogoutNotify(ret));
    }

    /** The pay page of an order closes: paid, or not (error -1). The listener hears it on the main thread. */
    public static synchronized void finishPayment(String payOrder, boolean paid) {
        final PayRet ret = new PayRet();
        ret.ret = paid ? eFlag.SUCC : eFlag.FAIL;
        ret.error_code = paid ? 0 : -1;
        ret.msg = paid ? "paid" : "not paid";
        ret.pay_order = payOrder;
        notifyListener(target -> target.OnPayNotify(ret));
    }

    /** Hands the notice to the listener set now, on the main thread, if there is one. */
    private static void notifyListener(final Consumer<COSDKListener> notice) {
        final COSDKListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    notice.accept(target);
                }
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
