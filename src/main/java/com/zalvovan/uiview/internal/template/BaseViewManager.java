/*
 * Declares what a WebViewController needs from a page's views. The controller inflates once, reads
 * the web view and the not-show-today state, and pushes loading, error, keyboard and orientation
 * events in. ViewManager is the default; other contents return their own from getViewManager.
 */
package com.zalvovan.uiview.internal.template;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

/**
 * The views of a shown page, as its controller and the contents' own view managers use them.
 * Java, so that Kotlin subclasses override the getters as functions while callers read them as
 * properties.
 */
public abstract class BaseViewManager {
    public abstract View inflate();

    public abstract ViewGroup getTitleBar();

    public abstract WebView getWebView();

    public abstract Map<String, View> getCustomViews();

    public abstract ViewGroup getErrorLayout();

    public abstract BaseCutoutManager getCutoutManager();

    public abstract void onKeyboardVisibilityChanged(boolean isKeyboardShowing);

    /**
     * orientation is a Configuration orientation value, passed only when it differs from the
     * previous one.
     */
    public abstract void onOrientationChanged(int orientation);

    /** The page started or finished loading (title is the page's). */
    public abstract void onPageLoading(boolean isLoading, String title);

    public abstract void onPageError();

    /** The player checked "don't show today". */
    public abstract boolean isNotShowTodayChecked();
}
