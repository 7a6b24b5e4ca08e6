// Stand-in for Tencent MSDK's WGPlatform (com.tencent.msdk.api): QQ and WeChat login, profiles and game
// friends. The SDK loads this class to decide that the QQ and WeChat channels are present. No Tencent
// server is called and no QQ or WeChat app is opened: a login signs in the one user of this device on
// that platform at once (the open id is made from the platform's app id, the tokens from the app id and
// the time of issue) and is kept in shared preferences as MSDK keeps its local login, for
// WGLoginWithLocalInfo. The profile query answers that user; the friends query answers what a test
// hands in (setGameFriends). Answers reach the observer on the main thread; flag 0 is success, -1 a
// platform the user is not logged in to (or MSDK not initialized). The lifecycle calls need no work.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Consumer;

public class WGPlatform {
    private static final Map<EPlatform, Vector<PersonInfo>> gameFriends = new HashMap<>();

    private static Context context;
    private static MsdkBaseInfo baseInfo;
    private static int permission;
    private static WGPlatformObserver observer;
    private static LoginRet login;

    public static synchronized void setGameFriends(EPlatform platform, Vector<PersonInfo> friends) {
        gameFriends.put(platform, friends);
    }

    public static synchronized void Initialized(Activity activity, MsdkBaseInfo info) {
        context = activity.getApplicationContext();
        baseInfo = info;
    }

    public static synchronized void WGSetPermission(int permissions) {
        permission = permissions;
    }

    public static synchronized void WGSetObserver(WGPlatformObserver platformObserver) {
        observer = platformObserver;
    }

    public static void handleCallback(Intent intent) {
        // No QQ or WeChat app launches this one, so no launch intent carries a login or a wakeup.
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onDestory(Activity activity) {
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void onStop() {
    }

    /**
     * MSDK's WGGetVersion gives the MSDK version number; this stub always gives the same fixed
     * text.
     */
    public static String WGGetVersion() {
        return "stand-in";
    }

    public static synchronized String WGGetPf(String gameCustomInfo) {
        return (login == null ? "none" : EPlatform.getEnum(login.platform).name()) + "-android-" + gameCustomInfo;
    }

    public static synchronized String WGGetPfKey() {
        return login == null ? "" : UUID.nameUUIDFromBytes((login.open_id + ":" + permission).getBytes()).toString();
    }

    public static synchronized void WGLogin(EPlatform platform) {
        if (baseInfo == null) {
            LoginRet failed = new LoginRet();
            failed.platform = platform.val();
            failed.flag = -1;
            failed.desc = "MSDK is not initialized";
            notifyLogin(failed);
            return;
        }
        login = new LoginRet();
        login.platform = platform.val();
        String appId = platform == EPlatform.ePlatform_QQ ? baseInfo.qqAppId : baseInfo.wxAppId;
        login.open_id = UUID.nameUUIDFromBytes(("user:" + appId).getBytes()).toString().replace("-", "").toUpperCase();
        String issuedAt = appId + ":" + System.currentTimeMillis();
        if (platform == EPlatform.ePlatform_QQ) {
            login.token.add(new TokenRet(1, UUID.nameUUIDFromBytes(("access:" + issuedAt).getBytes()).toString()));
            login.token.add(new TokenRet(2, UUID.nameUUIDFromBytes(("pay:" + issuedAt).getBytes()).toString()));
        } else {
            login.token.add(new TokenRet(3, UUID.nameUUIDFromBytes(("access:" + issuedAt).getBytes()).toString()));
            login.token.add(new TokenRet(5, UUID.nameUUIDFromBytes(("refresh:" + issuedAt).getBytes()).toString()));
        }
        localLogin().edit().putInt("platform", login.platform).apply();
        notifyLogin(login);
    }

    /** Logs in again to the platform of the local login; without one, reports flag -1 for no platform. */
    public static synchronized void WGLoginWithLocalInfo() {
        EPlatform platform = context == null ? EPlatform.ePlatform_None
                : EPlatform.getEnum(localLogin().getInt("platform", 0));
        if (platform != EPlatform.ePlatform_None) {
            WGLogin(platform);
        } else {
            LoginRet none = new LoginRet();
            none.flag = -1;
            none.desc = "no local login";
            notifyLogin(none);
        }
    }

    public static synchronized boolean WGLogout() {
        login = null;
        if (context != null) {
            localLogin().edit().clear().apply();
        }
        return true;
    }

    /** There is one user per platform here, so switching keeps that user: true reports the login again. */
    public static synchronized void WGSwitchUser(boolean switchToLaunchUser) {
        if (switchToLaunchUser) {
            WGLoginWithLocalInfo();
        }
    }

    public static void WGQueryQQMyInfo() {
        query(EPlatform.ePlatform_QQ, "QueryQQUserInfo", false);
    }

    public static void WGQueryWXMyInfo() {
        query(EPlatform.ePlatform_Weixin, "QueryWXUserInfo", false);
    }

    public static void WGQueryQQGameFriendsInfo() {
        query(EPlatform.ePlatform_QQ, "QueryQQFriends", true);
    }

    public static void WGQueryWXGameFriendsInfo() {
        query(EPlatform.ePlatform_Weixin, "QueryWXFriends", true);
    }

    private static synchronized void query(EPlatform platform, String query, boolean friends) {
        final RelationRet ret = new RelationRet();
        ret.platform = platform.val();
        if (login == null || login.platform != platform.val()) {
            ret.flag = -1;
            ret.desc = query + ": not logged in to " + platform.name();
        } else if (friends) {
            ret.desc = query;
            Vector<PersonInfo> list = gameFriends.get(platform);
            if (list != null) {
                ret.persons.addAll(list);
            }
        } else {
            ret.desc = query;
            PersonInfo me = new PersonInfo();
            me.openId = login.open_id;
            me.nickName = platform.name().substring("ePlatform_".length()) + " user " + login.open_id.substring(0, 8);
            me.timestamp = System.currentTimeMillis() / 1000;
            ret.persons.add(me);
        }
        notifyObserver(target -> target.OnRelationNotify(ret));
    }

    private static void notifyLogin(final LoginRet ret) {
        notifyObserver(target -> target.OnLoginNotify(ret));
    }

    /** Hands the notice to the observer set now, on the main thread, if there is one. */
    private static void notifyObserver(final Consumer<WGPlatformObserver> notice) {
        final WGPlatformObserver target = observer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    notice.accept(target);
                }
            }
        });
    }

    private static SharedPreferences localLogin() {
        return context.getSharedPreferences("com.tencent.msdk.localLogin", Context.MODE_PRIVATE);
    }
}
