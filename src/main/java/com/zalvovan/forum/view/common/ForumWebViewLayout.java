/*
 * Wires up the forum dialog's views: the given web view and full-screen frame are moved into the
 * dialog's container, the close button logs the close and then closes the dialog, and the progress
 * bar is looked up for setProgressVisible. showFullScreen and hideFullScreen swap which of the two
 * frames is visible, and customView remembers the view shown so that hideFullScreen removes that
 * same one. Every view is looked up by resource name, and a view missing from the layout is
 * skipped rather than causing a failure.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.ForumViewConfiguration;

import net.zalvovan.util.Utils;

/**
 * The forum dialog's views in its layout (nm_forum_webview or nm_forum_webview_dimmed): the web
 * view in the container, the close button, the progress bar, and the full-screen view that a
 * page's video takes.
 */
public class ForumWebViewLayout {
    private final Activity activity;
    private final ForumWebViewDialog dialog;
    private final WebView webView;
    private final FrameLayout fullScreenView;
    private final View progressBar;
    /**
     * The view showFullScreen last added; null while nothing is shown full screen.
     */
    private View customView;

    public ForumWebViewLayout(Activity activity, Context resourceContext, ForumWebViewDialog dialog, WebView webView,
                              FrameLayout fullScreenView, ForumViewConfiguration configuration) {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
        this.fullScreenView = fullScreenView;

        ViewGroup container = dialog.findViewById(Utils.getViewId(activity, "nm_forum_webview_container"));
        if (container != null) {
            // The full-screen frame is added after the web view, so in the container's FrameLayout
            // it draws on top of the web view.
            attach(container, webView);
            attach(container, fullScreenView);
        }

        View closeButton = dialog.findViewById(Utils.getViewId(activity, "nm_forum_webview_close"));
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForumWebViewLayout.this.dialog.sendCloseLog();
                    ForumWebViewLayout.this.dialog.close();
                }
            });
        }
        progressBar = dialog.findViewById(Utils.getViewId(activity, "nm_forum_webview_progress"));
    }

    private static void attach(ViewGroup container, View view) {
        if (view == null) {
            return;
        }
        // A view can have only one parent, and addView throws if it still has one, so the view is
        // taken off its old parent first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            // GONE rather than INVISIBLE, so a hidden bar takes no layout space.
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** A page's video goes full screen over the web view. */
    public void showFullScreen(View view) {
        if (fullScreenView == null) {
            return;
        }
        customView = view;
        fullScreenView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenView.setVisibility(View.VISIBLE);
        // The web view is hidden while the video plays, so it can't show through or take touches.
        webView.setVisibility(View.GONE);
    }

    public void hideFullScreen() {
        if (fullScreenView == null) {
            return;
        }
        if (customView != null) {
            fullScreenView.removeView(customView);
            customView = null;
        }
        fullScreenView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}
