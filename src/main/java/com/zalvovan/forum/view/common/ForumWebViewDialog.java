/*
 * Shows a forum web page in a full-window dialog on top of an activity. The constructor sets up
 * the window and records a tracking id, a start time and the host's system UI flags. onCreate
 * builds the WebView, its layout and its clients, then sets session cookies and loads the URL
 * unless the configuration asks for local data. onConfigurationChanged, onResume, onPause and
 * onActivityResult are plain public methods rather than Dialog callbacks, so they run only when
 * the host calls them. The file chooser methods store a pending callback and launch an image
 * picker; onActivityResult answers that callback with the picked Uris and clears it.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.Impl.SessionImpl;
import net.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumWebViewDialog extends Dialog {
    private static final String TAG = ForumWebViewDialog.class.getName();
    /**
     * Request code for every picker launch; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int FORUM_REQUEST_CODE = 417;

    private Activity activity;
    /**
     * Set by modifyResourcesLocale during initViews and handed to each ForumWebViewLayout; it is
     * null until initViews has run.
     */
    private Context resourceContext;

    private WebView webView;
    private ForumWebViewClient webViewClient;
    private ForumWebChromeClient webChromeClient;

    /**
     * Black, initially hidden frame; onBackPressed treats it being VISIBLE as "custom full-screen
     * view is showing".
     */
    private FrameLayout fullScreenView;
    private ForumWebViewLayout webViewLayout;

    private String url;
    private ForumViewConfiguration configuration;

    private UIView.UIViewListener uiViewListener;
    /**
     * Shared with both web clients and the close log so their events can be matched to one dialog
     * session.
     */
    private String trackingId;
    private int type;
    /**
     * Milliseconds at construction; sendCloseLog subtracts it to get how long the dialog was open.
     */
    private long startTime;
    /**
     * The host activity's decor flags, restored in onWindowFocusChanged when immersive mode is
     * NONE.
     */
    private int systemUiVisibility;

    /**
     * Pending picker callbacks: each chooser method nulls the other one, so at most one is
     * waiting, and onActivityResult nulls it after answering so it is answered once.
     */
    private ValueCallback<Uri> valueCallback;
    private ValueCallback<Uri[]> valueCallbackForLollipop;

    public ForumWebViewDialog(Activity activity, int theme, String url,
                              ForumViewConfiguration configuration,
                              int type, UIView.UIViewListener uiViewListener) {
        super(activity, theme);

        Window window = getWindow();
        if (window != null) {
            // requestFeature must run before any content is set, and setContentView only happens
            // later in onCreate, so this order holds.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;
        // A random UUID with its four dashes removed and letters uppercased, giving 32 hex
        // characters.
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        startTime = System.currentTimeMillis();

        this.type = type;

        // initialize system ui visibility
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        String msg = "ForumWebViewDialog params" +
                "\nurl : " + url +
                "\nactivity : " + activity +
                "\nshowViewListener : " + uiViewListener;
        Log.d(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        initViews();

        // With a null configuration nothing is loaded; setCookie runs before loadUrl so the first
        // request already carries the session cookies.
        if (configuration != null && !configuration.isUseLocalData() && webView != null) {
            setCookie();
            webView.loadUrl(url);
        }
    }

    /**
     * Rebuilds the content view but keeps the same WebView, so the loaded page and its history
     * survive.
     */
    public void onConfigurationChanged() {
        changeViews();
    }

    public void onResume() {
        // webView is null after dismiss, so these calls do nothing then.
        if (webView != null) {
            webView.onResume();
        }

    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            ForumViewConfiguration.ImmersiveMode showBar = ForumViewConfiguration.ImmersiveMode.NONE;
            // A null configuration falls back to NONE.
            showBar = configuration == null ? showBar : configuration.getUseImmersiveSticky();

            // NONE restores the host's captured flags; USE applies immersive flags only on KitKat
            // and later; any other mode leaves the flags as they are.
            if (showBar == ForumViewConfiguration.ImmersiveMode.NONE) {
                Window window = getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            } else if (showBar == ForumViewConfiguration.ImmersiveMode.USE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            // immersive sticky full screen, hiding status and navigation bars
                            decorView.setSystemUiVisibility(5894);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Full screen 경우 화면 크기 변경
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            // Only leaves the custom full-screen view; the page and dialog stay.
            webChromeClient.onHideCustomView();
            return;
        }
        // Once history is exhausted, the open duration is logged before close notifies the
        // listener and dismisses.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            sendCloseLog();
            close();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The single-Uri callback gets data.getData(), or null on cancel or missing data.
        if (requestCode == FORUM_REQUEST_CODE) {
            if (valueCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null || data.getData() == null) {
                        Log.w(TAG, "data is null");
                        valueCallback.onReceiveValue(null);
                        valueCallback = null;
                        return;
                    }

                    Uri result = data.getData();
                    Log.d(TAG, "data.getData(): " + result);
                    valueCallback.onReceiveValue(result);
                    valueCallback = null;
                } else {
                    Log.w(TAG, "resultCode: " + resultCode);
                    valueCallback.onReceiveValue(null);
                    valueCallback = null;
                }
            }

            // The array callback gets every Uri found, or null on cancel, missing data or no Uri
            // at all.
            if (valueCallbackForLollipop != null) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        Log.w(TAG, "data is null");
                        valueCallbackForLollipop.onReceiveValue(null);
                        valueCallbackForLollipop = null;
                        return;
                    }

                    // Collects both the single Uri and any ClipData items. A Uri returned in
                    // both is listed only once.
                    ArrayList<Uri> resultList = new ArrayList<>();

                    Uri single = data.getData();
                    if (single != null) {
                        resultList.add(single);
                    }

                    // getClipData exists only from Jelly Bean, so older devices yield at most the
                    // single Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData multiple = data.getClipData();
                        if (multiple != null && multiple.getItemCount() > 0) {
                            for (int i = 0; i < multiple.getItemCount(); i++) {
                                Uri item = multiple.getItemAt(i).getUri();
                                if (!resultList.contains(item)) {
                                    resultList.add(item);
                                }
                            }
                        }
                    }

                    // An empty result is reported as null, not as an empty array.
                    if (resultList.size() == 0) {
                        Log.w(TAG, "data.getData(), data.getClipData() is null");
                        valueCallbackForLollipop.onReceiveValue(null);
                        valueCallbackForLollipop = null;

                        return;
                    }

                    // For example, no single Uri and a ClipData of three distinct items gives an
                    // array of length three.
                    Uri[] result = new Uri[resultList.size()];
                    resultList.toArray(result);
                    valueCallbackForLollipop.onReceiveValue(result);
                    valueCallbackForLollipop = null;
                } else {
                    Log.w(TAG, "resultCode: " + resultCode);
                    valueCallbackForLollipop.onReceiveValue(null);
                    valueCallbackForLollipop = null;
                }
            }
        }
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            // Replacing the page with a blank one stops the current page before the references are
            // dropped.
            webView.loadUrl("about:blank");
        }
        // Nulling these makes later onResume, onPause and onBackPressed calls skip the WebView.
        webView = null;
        fullScreenView = null;
        super.dismiss();
    }

    public void close() {
        // The listener hears about the close before the dialog is dismissed.
        if (uiViewListener != null) {
            uiViewListener.onClosed();
        }
        dismiss();
    }

    public void sendCloseLog() {
        // For example, a start time of 1000 and a current time of 61000 give 60000 ms.
        long gapTime = System.currentTimeMillis() - startTime;
        ForumWebViewLog.sendCloseLog(type, gapTime, trackingId);
    }

    public void onShowFileChooser(ValueCallback<Uri[]> value, WebChromeClient.FileChooserParams params) {
        if (activity != null) {

            // Clearing the single-Uri callback means onActivityResult answers only this array
            // callback.
            valueCallback = null;
            valueCallbackForLollipop = value;

            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");

            // Before KitKat the picker uses ACTION_GET_CONTENT; from KitKat on it uses
            // ACTION_OPEN_DOCUMENT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            }

            // getMode is only called on Lollipop and later; multiple mode lets the picker return
            // several items through ClipData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    Log.d(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }

            // Launched from the activity, so the result reaches the activity and comes back here
            // only through onActivityResult.
            activity.startActivityForResult(intent, FORUM_REQUEST_CODE);
        }
    }

    /**
     * Single-Uri variant of the chooser; it never asks for multiple selection.
     */
    public void openFileChooser(ValueCallback<Uri> value) {
        if (activity != null) {
            valueCallbackForLollipop = null;
            valueCallback = value;

            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            }

            activity.startActivityForResult(intent, FORUM_REQUEST_CODE);
        }
    }

    /**
     * Returns the URL given at construction, not the page currently shown.
     */
    public String getUrl() {
        return url;
    }

    private void initViews() {
        // dimm status
        if (configuration != null &&
                configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview_dimmed"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview"));
        }

        {
            // Only logs whether a cookie already exists for url; no state changes.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieUrl = cookieManager.getCookie(url);

            String msg = "cookie exists : " + !TextUtils.isEmpty(cookieUrl);
            Log.d(TAG, msg);
        }

        webView = new WebView(activity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(linearLayoutParams);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        String cwVersion = ForumWebViewDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // The default agent gets a CommonWebView token with the version from
        // ForumWebViewDataManager, plus a fixed Forum token.
        String userAgent = webView.getSettings().getUserAgentString()
                + " CommonWebView/" + cwVersion
                + " Forum/1.4.2.4100.1";

        Log.i(TAG, "UserAgent: " + userAgent);
        webView.getSettings().setUserAgentString(userAgent);

        // Multiple windows are enabled only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setSupportMultipleWindows(true);

        } else {
            webView.getSettings().setSupportMultipleWindows(false);
        }

        // force 100% scale
        webView.getSettings().setTextZoom(100);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // set locale
        modifyResourcesLocale();

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(viewLayoutParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);

        // The layout receives the WebView and the full-screen frame, and both clients share it
        // along with the tracking id.
        webViewLayout = new ForumWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);

        webViewClient = new ForumWebViewClient(activity, webViewLayout, configuration,
                trackingId, this, uiViewListener);
        webChromeClient = new ForumWebChromeClient(activity, webViewLayout, trackingId,
                this, uiViewListener);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    private void changeViews() {
        // dimm status
        if (configuration != null &&
                configuration.isUseDim()) {
            // Reuses the existing WebView, full-screen frame and resourceContext; only the content
            // view and layout are rebuilt.
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview_dimmed"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview"));
        }

        webViewLayout = new ForumWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);
        // 새로 레이아웃을 설정하기 때문에 ForumWebViewClient, ForumWebChromeClient에 새 레이아웃을 설정해준다.
        if (webViewClient != null) {
            webViewClient.setLayout(webViewLayout);
        }
        if (webChromeClient != null) {
            webChromeClient.setLayout(webViewLayout);
        }
    }

    private void modifyResourcesLocale() {
        // check exist default Locale.
        Locale defaultLocale = Locale.getDefault();
        // Either guard exits before resourceContext is set, leaving it null for the layout.
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        // check exist activity Resources Configuration.
        android.content.res.Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configurationLocale = null;
        // From Nougat the first entry of the LocaleList is used, and an empty list leaves it null;
        // older versions read the locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = configuration.getLocales();
            if (locales.size() > 0) {
                configurationLocale = locales.get(0);
            }
        } else {
            configurationLocale = configuration.locale;
        }

        // A missing locale compares as "", so it always counts as different from the default.
        String configLocaleString = configurationLocale == null ? "" : configurationLocale.toString();
        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + configLocaleString);

        // if locale is diff, set Locale.getDefault();
        if (!defaultLocale.toString().equals(configLocaleString)) {
            Log.d(TAG, "Set Default Locale.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(defaultLocale));
            } else {
                configuration.locale = defaultLocale;
            }
            activity.getBaseContext().getResources().updateConfiguration(configuration,
                    activity.getResources().getDisplayMetrics());
        }

        // From Nougat MR1 a configuration context is built from the updated configuration; older
        // versions keep the base context itself.
        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
    }

    private void setCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Every session cookie entry is set on the forum URL from ConfigurationImpl, not on this
        // dialog's url.
        Map<String, String> cookie = SessionImpl.getInstance().getCookie();

        Set<String> keys = cookie.keySet();
        for (String key : keys) {

            String value = cookie.get(key);
            // A null or empty value becomes an empty string, so encoding never receives null.
            if (TextUtils.isEmpty(value)) {
                value = new String();
            }

            try {
                // For example, key "sid" with value "a b" becomes "sid=a+b; path=/;", since
                // URLEncoder turns spaces into "+".
                String cookieKeyValue = String.format("%s=%s; path=/;",
                        key, URLEncoder.encode(value, "UTF-8"));

                String cookieDomainUrl = ConfigurationImpl.getInstance().getForumWebViewURL();
                cookieManager.setCookie(cookieDomainUrl, cookieKeyValue);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reportResult(String error, int errorCode, String message) {
        // A null or empty error reports nothing.
        if (TextUtils.isEmpty(error)) {
            return;
        }

        try {
            // An error code of 0 is never reported.
            if (errorCode != 0) {
                // Looked up by reflection so there is no compile-time dependency; a missing class
                // or method ends in the catch below and nothing is reported.
                Class<?> CrashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
                if (CrashReporter != null) {
                    Method reportPlatformLog = CrashReporter.getDeclaredMethod("reportPlatformLog",
                            String.class, String.class, int.class, String.class);
                    reportPlatformLog.invoke(null, error, "FORUM_DOMAIN", errorCode, message);
                }
            }
        } catch (Exception e) {
        }
    }
}
