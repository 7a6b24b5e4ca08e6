/*
 * Decides, for each navigation, whether the forum web view loads the link itself or the client
 * handles it, and drives the layout's progress bar from page start and finish. Both
 * shouldOverrideUrlLoading forms lead into onPageLoading. It first offers the link to the SDK's
 * shared page-link handler with close and reward actions, then lets web links load in place and
 * sends everything else to other apps.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient;

/**
 * The forum page's loading (the progress bar) and its links: the SDK's page deep links
 * (SCHEME://nmwebview/close closes the forum, /reward reports a reward), other apps' links
 * (market:, intent:) opened outside, web links loaded in place. Load errors go to the crash
 * report.
 */
public class ForumWebViewClient extends WebViewClient {
    private static final String TAG = ForumWebViewClient.class.getName();

    private final Activity activity;
    /**
     * Not final: setLayout replaces it, so it is checked for null before each use.
     */
    private ForumWebViewLayout layout;
    private final String trackingId;
    private final ForumWebViewDialog dialog;
    private final UIView.UIViewListener uiViewListener;

    public ForumWebViewClient(Activity activity, ForumWebViewLayout layout, ForumViewConfiguration configuration,
                              String trackingId, ForumWebViewDialog dialog, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        this.layout = layout;
        this.trackingId = trackingId;
        this.dialog = dialog;
        this.uiViewListener = uiViewListener;
    }

    public void setLayout(ForumWebViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return onPageLoading(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older string form goes through the same path as the request form, so both platform
        // call styles behave alike.
        return onPageLoading(Uri.parse(url));
    }

    private boolean onPageLoading(Uri uri) {
        Runnable close = () -> {
            dialog.sendCloseLog();
            dialog.close();
        };
        Runnable reward = () -> {
            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }
        };
        // A link the shared handler claims stops here with true, so the web view does not load it.
        if (NMWebViewClient.onPageLink(uri.toString(), close, reward)) {
            return true;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // false lets the web view load http and https links in the page; the scheme is
            // compared without regard to case.
            return false;
        }
        try {
            Intent intent = "intent".equalsIgnoreCase(scheme)
                    ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            // An intent: link gets the browsable category and loses its component and selector, so
            // only activities that accept browsable links can receive it, not a component the link
            // names.
            if ("intent".equalsIgnoreCase(scheme)) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | java.net.URISyntaxException e) {
            // When no app can take the link, or an intent: link is malformed, it is only logged.
            Log.w(TAG, "no app for " + uri);
        }
        // true even after a failure, so the web view never tries to load a non-web scheme itself.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (layout != null) {
            layout.setProgressVisible(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (layout != null) {
            layout.setProgressVisible(false);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only errors of the page itself are reported; a failed image or script inside the page is
        // not.
        if (request.isForMainFrame()) {
            Log.w(TAG, "[" + trackingId + "] " + error.getErrorCode() + " " + error.getDescription());
            dialog.reportResult(String.valueOf(error.getDescription()), error.getErrorCode(), request.getUrl().toString());
        }
    }
}
