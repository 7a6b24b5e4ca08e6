/*
 * Test helpers that reach the SDK's UI through Robolectric. dialog() takes the last dialog and
 * asserts that it is showing. webView() searches that dialog's decor view depth-first for the
 * first WebView. loadedUrl() and navigate() read the shadow's last loaded URL or hand a URL to the
 * installed WebViewClient. Every helper after dialog() goes through webView(), so a missing web
 * view fails an assertion instead of returning null.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the player sees of the SDK's views in the tests: the dialog shown last and its web view,
 * and the page's navigation, as a browser would hand it to the web view's client.
 */
public final class Pages {
    private Pages() {
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was ever shown or when the latest one was dismissed, so callers
        // never get a closed dialog.
        assertTrue("no dialog is showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    public static android.webkit.WebView webView(Dialog dialog) {
        android.webkit.WebView webView = find(dialog.getWindow().getDecorView());
        assertTrue("no web view", webView != null);
        return webView;
    }

    public static String loadedUrl(Dialog dialog) {
        return shadowOf(webView(dialog)).getLastLoadedUrl();
    }

    /** The page navigates to url (a link, a form's redirect): true when the SDK took it. */
    public static boolean navigate(Dialog dialog, String url) {
        android.webkit.WebView webView = webView(dialog);
        // Calls the client directly, as the browser would; a true result means the SDK handled the
        // URL itself and the web view does not load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Depth-first search in child order: the first WebView found wins, and null comes back when
     * the tree holds none.
     */
    private static android.webkit.WebView find(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
