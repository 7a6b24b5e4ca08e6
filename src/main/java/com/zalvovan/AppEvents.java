/*
 * Funnels deep links into one listener set by the app, keeping the latest link while no listener
 * exists. The session calls onCreatedSession to replay the launch intent's link and onDeepLink for
 * later ones, and both paths go through onDeepLink, which either forwards the link or stores it.
 * The static listener and the pending link are guarded by the class lock, and listener callbacks
 * run outside the lock on the caller's thread.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;

import net.zalvovan.impl.SessionImpl;

/**
 * The deep links the app receives: the one the game's activity was launched with, and those that
 * arrive later through Session.onNewIntent. The session drives it as a plug-in
 * (res/xml/nmplugin.xml). A link that arrives before a listener is set is kept and handed to the
 * listener once it is set.
 */
public class AppEvents implements IRequest, IDeepLink {

    private static final String TAG = AppEvents.class.getName();

    public interface DeepLinkListener {
        void onDeepLink(Uri deepLink);
    }

    private static DeepLinkListener deepLinkListener;
    private static Uri pendingDeepLink;

    private static class AppEventsHolder {
        /**
         * The holder class creates the instance on the first getInstance call.
         */
        static final AppEvents instance = new AppEvents();
    }

    public static AppEvents getInstance() {
        return AppEventsHolder.instance;
    }

    private AppEvents() {
    }

    public static void setDeepLinkListener(DeepLinkListener listener) {
        Log.APICalled("void AppEvents.setDeepLinkListener()", "Parameters\nlistener : " + listener);
        Uri deepLink;
        synchronized (AppEvents.class) {
            deepLinkListener = listener;
            deepLink = pendingDeepLink;
            // Setting a null listener leaves any pending link in place for the next listener.
            if (listener != null) {
                pendingDeepLink = null;
            }
        }
        if (listener != null && deepLink != null) {
            // Called outside the lock, so the listener's own code never runs while the class lock
            // is held.
            listener.onDeepLink(deepLink);
        }
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink : " + uri);
        DeepLinkListener listener;
        synchronized (AppEvents.class) {
            listener = deepLinkListener;
            if (listener == null) {
                // Only the latest link is kept: two links that arrive before a listener is set
                // leave just the second.
                pendingDeepLink = uri;
            }
        }
        if (listener != null) {
            listener.onDeepLink(uri);
        }
    }

    /** The link the game's activity was launched with. */
    @Override
    public void onCreatedSession() {
        Activity activity = SessionImpl.getInstance().getActivity();
        Intent intent = (activity == null) ? null : activity.getIntent();
        if (intent != null && intent.getData() != null) {
            onDeepLink(intent.getData());
        }
    }
}
