/*
 * Shows a forum web page in a dialog over the current activity, opened either by the static show
 * methods or by deep links with the paths /show, /close and /callback. One lazily created instance
 * keeps the open dialog, the caller's wrapped listener and the deep link callback value between
 * calls. Both entry paths end in showDialog, which posts to the main thread, sets session cookies,
 * applies orientation and shows the dialog. Dismissing the dialog restores the orientation
 * captured in onCreatedSession and clears the dialog reference, and lifecycle calls are passed on
 * only while it is showing.
 */
package com.zalvovan.forum.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zalvovan.ForumGuild;
import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import net.zalvovan.impl.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.view.common.ForumWebViewDataManager;
import com.zalvovan.forum.view.common.ForumWebViewDeepLinkManager;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.forum.view.common.ForumWebViewLog;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Single shared instance, reached only through getInstance, that acts both as a UI view plugin and
 * as a deep link handler.
 */
public class ForumWebView implements IUIView, IDeepLink {
    private static final String TAG = ForumWebView.class.getCanonicalName();
    /**
     * Written by setLocation with the location argument only; the pixel argument is not stored.
     */
    public static int FORUM_WEBVIEW = 0;
    public static final int TYPE_OFFICIAL = 10;
    public static final int TYPE_GUILD = 20;
    public static final String VERSION = "1.4.2.4100.1";
    /**
     * Requested orientation of the activity, taken in onCreatedSession; showDialog uses it when
     * rotation is not enabled, and dismissing the dialog restores it.
     */
    private static int savedOrientation;
    private ForumViewConfiguration configuration;
    /**
     * True from the constructor; when false, neither showDialog nor the dismiss listener changes
     * the activity orientation.
     */
    private boolean useOrientation;
    /**
     * Dialog currently on screen, or null; assigned on the main thread in showDialog and set back
     * to null by its dismiss listener.
     */
    private ForumWebViewDialog forumWebViewDialog;
    /**
     * Wrapper listener from the static show path; the /callback deep link calls its onClosed, and
     * the wrapper's own onClosed sets this back to null.
     */
    private UIView.UIViewListener savedListener;
    /**
     * Callback query value from a /show deep link, set just before the dialog opens and cleared on
     * close or by /close.
     */
    private String callbackKit;

    /**
     * Reached only once, through the holder class, so the version log line is written a single
     * time.
     */
    private ForumWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] Forum : " + VERSION);

        useOrientation = true;
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion also stores the current version, so the new version event is sent only on
        // the first session after the stored value changes.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            ForumWebViewLog.sendNewVersion("Forum", VERSION, net.zalvovan.impl.ConfigurationImpl.getInstance().getGameCode());
        }

        // Captured before any dialog changes the orientation, so a later dismiss can put back the
        // activity's own setting.
        savedOrientation = ActivityManager.getInstance().getActivity().getRequestedOrientation();
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int state) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public String getCallback() {
        return callbackKit;
    }

    @Override
    public void setLocation(int location, int pixel) {
        FORUM_WEBVIEW = location;
    }

    @Deprecated
    public void setConfiguration(ForumViewConfiguration configuration) {
        Log.w(TAG, "setConfiguration api is deprecated at 1.4.0");
        this.configuration = configuration;
    }

    public ForumViewConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Always reports onFailed, because the type alone gives no URL to load.
     */
    @Override
    public void show(int type, @Nullable UIView.UIViewListener listener) {
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (null != listener) {
            listener.onFailed();
        }
    }

    @Deprecated
    public static void setViewConfiguration(ForumViewConfiguration configuration) {
        getInstance().setConfiguration(configuration);
    }

    /**
     * Uses a configuration built with the builder defaults.
     */
    public static void show(String url, int type, UIView.UIViewListener listener) {
        ForumViewConfiguration configuration = new ForumViewConfiguration.Builder().build();
        show(url, configuration, type, listener);
    }

    /**
     * Checks run in this order: activity present, URL not empty, game token present, then the
     * once-per-day suppression; the first three report onFailed and the last reports onClosed.
     */
    public static void show(String url, final ForumViewConfiguration configuration, int type, final UIView.UIViewListener uiViewListener) {
        Log.d(TAG, "url : " + url + "\nconfiguration : " + configuration + "\nlistener : " + uiViewListener);
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (null == activity) {
            Log.w(TAG, "activity is null");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.w(TAG, "not authenticated.");
            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            return;
        }

        // The stored value is a date string kept per URL; when it equals today's date formatted as
        // yyyyMMdd in the default locale, the page counts as hidden for today and is not shown.
        String date = ForumWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date today = new Date();
        String todayDate = format.format(today);
        boolean isToday = date.equals(todayDate);
        if (isToday) {
            Log.i(TAG, "Not Show Today");
            if (null != uiViewListener) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Wraps the caller's listener so that closing also clears the shared listener and callback
        // value before the caller hears about it.
        UIView.UIViewListener listener = new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                if (null != uiViewListener) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onClosed() {
                ForumWebView.getInstance().savedListener = null;
                ForumWebView.getInstance().callbackKit = null;

                if (null != uiViewListener) {
                    uiViewListener.onClosed();
                }
            }

            @Override
            public void onFailed() {
                if (null != uiViewListener) {
                    uiViewListener.onFailed();
                }
            }

            @Override
            public void onRewarded() {
                if (null != uiViewListener) {
                    uiViewListener.onRewarded();
                }
            }
        };
        // Stored before the dialog opens so that a /callback deep link arriving while it is shown
        // can trigger this wrapper's onClosed.
        getInstance().savedListener = listener;

        getInstance().showDialog(activity, url, configuration, type, listener);
    }

    /**
     * Posts all the work to the main looper, so callers may be on any thread; onOpened is reported
     * right after the dialog's show call, not when the page finishes loading.
     */
    private void showDialog(final Activity activity, final String url, final ForumViewConfiguration configuration, final int type, final UIView.UIViewListener uiViewListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int theme = net.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;
                Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                // Cookies are set before the dialog is built so the web page loads with the
                // session cookies.
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                Log.d(TAG, "useOrientation :" + useOrientation);

                if (useOrientation) {
                    Log.d(TAG, "change Android Orientation");

                    // A null configuration falls back to the saved orientation, just as one with
                    // rotation turned off does.
                    if (configuration != null && configuration.isUseRotation()) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(savedOrientation);
                    }
                }

                ForumWebView instance = ForumWebView.getInstance();
                instance.forumWebViewDialog = new ForumWebViewDialog(activity, theme, url, configuration, type, uiViewListener);

                // Reads useOrientation again at dismiss time, so a change made while the dialog is
                // open decides whether the orientation is restored.
                instance.forumWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (useOrientation) {
                            Log.d(TAG, "restore saved Orientation");
                            ActivityManager.getInstance().getActivity().setRequestedOrientation(savedOrientation);
                        }

                        forumWebViewDialog = null;
                    }
                });

                instance.forumWebViewDialog.show();

                if (null != uiViewListener) {
                    uiViewListener.onOpened();
                }
            }
        });

    }

    /**
     * Each lifecycle method below acts only while a dialog is showing, so with no dialog open they
     * do nothing.
     */
    @Override
    public void close() {
        if (null != forumWebViewDialog && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.close();
        }
    }

    @Override
    public void onResume() {
        if (null != forumWebViewDialog && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (null != forumWebViewDialog && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onPause();
        }
    }

    /**
     * Destroying the host closes an open dialog rather than forwarding a destroy call.
     */
    @Override
    public void onDestroy() {
        if (null != forumWebViewDialog && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.close();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (null != forumWebViewDialog && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != forumWebViewDialog && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends a deep link to a handler by its path; a missing activity ends the call silently, while
     * other bad input shows an alert carrying an error code.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (null == activity) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-6210100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-6210101");
            return;
        }

        switch (path) {
            case "/show":
                // Any of these may be null; a missing or non-numeric type makes parseInt throw
                // NumberFormatException, which is caught below and shown as the invalid type
                // alert.
                final String type = uri.getQueryParameter("type");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show type: " + type + ", callback: " + callback + ", close: " + close);

                // For /show, the game token is checked before the type, so a session without a
                // token gets the authentication alert even when the type is invalid.
                if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    Log.w(TAG, "not authenticated.");
                    showAlertDialog(activity, "-6211001");
                    return;
                }

                try {
                    int numType = Integer.parseInt(type);
                    switch (numType) {
                        case 1: {
                            // Asynchronous lookup; the dialog opens only from the result callback,
                            // and the page URL is the configured base URL plus "/" plus the
                            // returned id.
                            ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
                                @Override
                                public void onReceived(Result result, String cafeId) {
                                    String url;
                                    if (result.isSuccess()) {
                                        url = ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + cafeId;

                                        Log.d(TAG, "url : " + url);
                                        // Set inside the callback, so it holds the value only once
                                        // the lookup has succeeded.
                                        callbackKit = callback;
                                        showDeepLink(activity, url, close, TYPE_OFFICIAL, callback);
                                    } else {
                                        Log.w(TAG, "Fail to get forum data.");
                                        showAlertDialog(activity, "-6211103");
                                    }
                                }
                            });
                            break;
                        }

                        case 2: {
                            // Only type 2 reads guildId; an empty value stops the call before any
                            // network request.
                            final String guildId = uri.getQueryParameter("guildId");

                            if (TextUtils.isEmpty(guildId)) {
                                Log.w(TAG, "guildId is null or empty.");
                                showAlertDialog(activity, "-6211102");
                                return;
                            }

                            ForumGuild.checkGuildExistence(guildId, new ForumGuild.CheckGuildExistenceListener() {
                                @Override
                                public void onReceived(Result result, boolean existGuild) {
                                    String url;
                                    if (result.isSuccess()) {
                                        if (existGuild) {
                                            // The URL ends with the game code, an underscore and
                                            // the guild id; for example game code G and guildId 77
                                            // give the base URL plus "/G_77".
                                            url = ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + net.zalvovan.Configuration.getGameCode() + "_" + guildId;

                                            Log.d(TAG, "url : " + url);
                                            callbackKit = callback;
                                            showDeepLink(activity, url, close, TYPE_GUILD, callback);
                                        } else {
                                            Log.w(TAG, "Not existed guild.");
                                            showAlertDialog(activity, "-6211104");
                                        }
                                    } else {
                                        Log.w(TAG, "Fail to get forum data.");
                                        showAlertDialog(activity, "-6211103");
                                    }
                                }
                            });
                            break;
                        }

                        default: {
                            Log.w(TAG, "not defined type.");
                            showAlertDialog(activity, "-6211101");
                            return;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "invalid type.");
                    showAlertDialog(activity, "-6211101");
                }
                break;

            // The close log is sent before dismiss; dismiss runs the listener that restores
            // orientation and clears the dialog field, and callbackKit is cleared even when no
            // dialog is open.
            case "/close":
                if (null != forumWebViewDialog) {
                    forumWebViewDialog.sendCloseLog();
                    forumWebViewDialog.dismiss();
                }
                callbackKit = null;
                break;

            // Does nothing unless the static show path left a wrapper in place; calling it clears
            // that wrapper and the callback value and passes onClosed on to the caller.
            case "/callback":
                if (null != savedListener) {
                    savedListener.onClosed();
                }
                break;

            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-6210102");
                break;
        }
    }

    /**
     * Looks up the message and button text by resource name and adds the code in brackets; when a
     * string resource is not found, the exception is caught and no alert appears.
     */
    private void showAlertDialog(Activity activity, String errorCode) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            String errorMessage = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_forum_webview_unexpected_error"));
            String confirmText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_forum_webview_confirm"));

            builder.setMessage(errorMessage + " [" + errorCode +"]");
            builder.setPositiveButton(confirmText, null);
            builder.create().show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty close value starts the close deep link before the dialog is shown; the dialog
     * always uses a default configuration.
     */
    public void showDeepLink(Activity activity, String url, String close, int type, final String callback) {
        if (TextUtils.isEmpty(close) == false) {
            Log.d(TAG, "start close deeplink.");
            ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getCloseUri(close));
        }

        ForumViewConfiguration configuration = new ForumViewConfiguration.Builder().build();
        showDialog(activity, url, configuration, type, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "onDeepLink ForumWebView Opened");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "onDeepLink ForumWebView Closed");

                // On close, the callback deep link is started only when a callback value came with
                // the /show link, and the stored callback value is then cleared.
                if (TextUtils.isEmpty(callback) == false) {
                    Log.d(TAG, "start callback deeplink.");
                    ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getCallbackUri(callback));
                }

                callbackKit = null;
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "onDeepLink ForumWebView Failed");
            }

            // Failure is only logged, while a reward starts the rewarded deep link.
            @Override
            public void onRewarded() {
                Log.d(TAG, "onDeepLink ForumWebView Rewarded");
                ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getRewardedUri());
            }
        });
    }

    /**
     * Compares the stored version with the current one; on any mismatch it stores the current
     * version and returns true, so the next call returns false.
     */
    boolean isNewVersion(Context context) {
        String version = ForumWebViewDataManager.getVersion(context);

        if (!version.equals(VERSION)) {
            ForumWebViewDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * Takes effect the next time a dialog is shown or dismissed, because both read the field at
     * that moment.
     */
    public void setUseOrientation(boolean useOrientation) {
        Log.d(TAG, "setUseOrientation " + useOrientation);

        this.useOrientation = useOrientation;
    }

    public static ForumWebView getInstance() {
        return ForumWebViewHolder.instance;
    }

    /**
     * The nested holder class is initialised by the JVM on first use, which gives lazy,
     * thread-safe creation of the single instance without locking.
     */
    private static class ForumWebViewHolder {
        static final ForumWebView instance = new ForumWebView();
    }
}
