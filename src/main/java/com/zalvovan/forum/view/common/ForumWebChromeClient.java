/*
 * Connects the web view's chrome events to the forum layout and dialog. Full-screen requests swap
 * the layout into a full-screen view, progress toggles the layout's bar, and file chooser requests
 * go to the dialog.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalvovan.UIView;

/**
 * The forum page's full-screen video and file choosing (the dialog asks the activity for the
 * files), and its loading progress.
 */
public class ForumWebChromeClient extends WebChromeClient {
    /**
     * Not final: setLayout can replace it, so each use checks for null.
     */
    private ForumWebViewLayout layout;
    private final ForumWebViewDialog dialog;
    private CustomViewCallback customViewCallback;

    public ForumWebChromeClient(Activity activity, ForumWebViewLayout layout, String trackingId,
                                ForumWebViewDialog dialog, UIView.UIViewListener uiViewListener) {
        this.layout = layout;
        this.dialog = dialog;
    }

    public void setLayout(ForumWebViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Kept so onHideCustomView can tell the web view that the full-screen view is gone.
        customViewCallback = callback;
        if (layout != null) {
            layout.showFullScreen(view);
        }
    }

    @Override
    public void onHideCustomView() {
        if (layout != null) {
            layout.hideFullScreen();
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            // Cleared so that a second hide does not notify the web view twice.
            customViewCallback = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        dialog.onShowFileChooser(filePathCallback, fileChooserParams);
        // true tells the web view that the dialog has taken the request, so the web view waits for
        // filePathCallback.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (layout != null) {
            // Example: 40 shows the bar and 100 hides it.
            layout.setProgressVisible(newProgress < 100);
        }
    }
}
