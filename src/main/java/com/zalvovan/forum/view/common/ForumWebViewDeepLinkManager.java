package com.zalvovan.forum.view.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;

/**
 * The deep links the forum sends: to the kit that opened it (SCHEME://kit/close when the forum
 * opens, SCHEME://kit/callback when it closes) and to the game for a reward
 * (SCHEME://app.event.manager/reward). They go to the app's own activity, whose new intent the
 * session hands to the kit of that host.
 */
public class ForumWebViewDeepLinkManager {
    private static final String TAG = ForumWebViewDeepLinkManager.class.getName();
    private static final String APP_EVENT_MANAGER = "app.event.manager";

    public static Uri getCloseUri(String kit) {
        return new Uri.Builder().scheme(WebViewDeepLinkUtil.SCHEME).authority(kit).path("/close").build();
    }

    public static Uri getCallbackUri(String kit) {
        return new Uri.Builder().scheme(WebViewDeepLinkUtil.SCHEME).authority(kit).path("/callback").build();
    }

    public static Uri getRewardedUri() {
        return new Uri.Builder().scheme(WebViewDeepLinkUtil.SCHEME).authority(APP_EVENT_MANAGER).path("/reward").build();
    }

    public static void startDeepLink(Uri uri) {
        Context context = ActivityManager.getInstance().getActivity();
        if (context == null) {
            context = ActivityManager.getInstance().getApplicationContext();
        }
        if (context == null || uri == null) {
            Log.w(TAG, "startDeepLink: no context or uri : " + uri);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limits resolution to this app's own package, so another app that registers the same
        // scheme can't receive the link.
        intent.setPackage(context.getPackageName());
        // NEW_TASK is required when starting from the application context. SINGLE_TOP hands the
        // link to an activity already on top as a new intent instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d(TAG, "startDeepLink : " + uri);
        context.startActivity(intent);
    }
}
