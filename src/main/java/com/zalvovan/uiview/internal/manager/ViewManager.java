/*
 * Builds and runs the views of the default page layout for one WebViewController. inflate creates
 * the layout in the SDK's language, makes it the dialog's content, frames the panel, and wires the
 * title bar, web view and custom views, looking each view up by resource name. Every step
 * tolerates a missing view, so a layout may leave any of them out. The controller then drives it
 * through the loading, error, keyboard and orientation callbacks, and reads isNotShowTodayChecked
 * at close. The web view is created once and survives reinflation, so its page and history carry
 * over.
 */
package com.zalvovan.uiview.internal.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseCutoutManager;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.uiview.internal.webkit.NMWebView;

import net.zalvovan.Configuration;
import net.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The views of WebView's own view (layout nm_webview): a frame with the title bar (back and close
 * buttons, the page's title), the web view with its progress bar, error layout and floating back
 * button, and a bottom bar (page back and forward, "don't show today"), each shown as the config
 * asks. Contents with a layout of their own override the getters.
 */
public class ViewManager extends BaseViewManager {
    private static final String TAG = "ViewManager";

    protected final WebViewController controller;
    protected final WebViewConfig.Value config;
    protected final Activity activity;
    /** The activity's context in the SDK's language (Configuration.setLanguage), for the views' texts. */
    protected final Context localeContext;

    private View root;
    /**
     * Created on the first getWebView call and kept for this manager's life; reinflate moves it
     * into each new layout.
     */
    private WebView webView;

    public ViewManager(WebViewController controller, WebViewConfig.Value config) {
        this.controller = controller;
        this.config = config;
        this.activity = controller.getActivity();
        this.localeContext = makeLocaleContext(activity);
    }

    private static Context makeLocaleContext(Activity activity) {
        Locale locale = Configuration.getLanguage().getLocale();
        // With no language set, the activity itself is used, so the views follow the device's
        // locale.
        if (locale == null) {
            return activity;
        }
        // Works on a copy, so the activity's own configuration is unchanged and only the new
        // context carries the locale.
        android.content.res.Configuration configuration =
                new android.content.res.Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(locale);
        return activity.createConfigurationContext(configuration);
    }

    private int id(String name) {
        // Ids are looked up by resource name rather than R constants; findViewById treats an id of
        // 0 as no view.
        return Utils.getViewId(activity, name);
    }

    @Override
    public View inflate() {
        return inflate(Utils.getLayoutId(activity, "nm_webview"));
    }

    /**
     * Inflates the layout as the dialog's content and sets up its title bar, web view and custom
     * views.
     */
    protected View inflate(int layoutId) {
        // Inflated without a parent and then set as the dialog's whole content, which replaces
        // whatever an earlier inflate put there.
        root = LayoutInflater.from(localeContext).inflate(layoutId, null);
        controller.getDialog().setContentView(root);

        View panel = findViewById(id("nm_webview_panel"));
        // Example: stroke color "#FF0000" gives a white panel with a 2 dp red border. A string
        // that parseColor rejects throws IllegalArgumentException, and the layout keeps its own
        // background.
        if (panel != null && !TextUtils.isEmpty(config.getStrokeColor())) {
            try {
                GradientDrawable frame = new GradientDrawable();
                frame.setColor(Color.WHITE);
                frame.setStroke(Utils.dpToPixel(2, activity), Color.parseColor(config.getStrokeColor()));
                panel.setBackground(frame);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "wrong stroke color : " + config.getStrokeColor());
            }
        }

        initTitleBar(getTitleBar(), (TextView) findViewById(id("nm_webview_title_text")),
                findViewById(id("nm_webview_title_underline")));
        // getWebView creates the view on its first call, so initWebView gets null here only when a
        // subclass overrides getWebView to return it.
        initWebView(getWebView());
        initCustomViews(getCustomViews());

        BaseCutoutManager cutoutManager = getCutoutManager();
        // The default manager returns no cutout manager, so cutout padding applies only where a
        // subclass supplies one.
        if (cutoutManager != null) {
            cutoutManager.apply(root);
        }
        return root;
    }

    /** The same views in a new layout (orientation change); the web view and its page are kept. */
    protected void reinflate(int layoutId) {
        WebView view = getWebView();
        // A view can have only one parent, so the web view is taken out of the old layout here.
        // initWebView adds a view only when its parent is null, so it relies on this step.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        inflate(layoutId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // Returns null before the first inflate or for an id of 0, which is why every caller
        // checks for null.
        if (root == null || id == 0) {
            return null;
        }
        return (T) root.findViewById(id);
    }

    @Override
    public ViewGroup getTitleBar() {
        return findViewById(id("nm_webview_title_bar"));
    }

    @Override
    public WebView getWebView() {
        // Made with the activity rather than localeContext, and reused by every later call,
        // including the page back and forward buttons.
        if (webView == null) {
            webView = new NMWebView(activity);
        }
        return webView;
    }

    @Override
    public Map<String, View> getCustomViews() {
        Map<String, View> customViews = new HashMap<>();
        customViews.put("backButton", findViewById(id("nm_webview_floating_back")));
        customViews.put("progressBar", findViewById(id("nm_webview_progress")));
        customViews.put("controllerBar", findViewById(id("nm_webview_controller_bar")));
        customViews.put("notShowToday", findViewById(id("nm_webview_not_today")));
        return customViews;
    }

    @Override
    public ViewGroup getErrorLayout() {
        return findViewById(id("nm_webview_error_layout"));
    }

    protected void initTitleBar(ViewGroup titleBar, TextView titleText, View titleUnderline) {
        // The title bar and its underline are shown or hidden together by the same config flag.
        int visibility = config.getUseTitleBar() ? View.VISIBLE : View.GONE;
        if (titleBar != null) {
            titleBar.setVisibility(visibility);
        }
        if (titleUnderline != null) {
            titleUnderline.setVisibility(visibility);
        }
        View back = findViewById(id("nm_webview_back"));
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back in the title bar acts like the hardware back key: it steps through page
                    // history first, then closes.
                    controller.onBackPressed();
                }
            });
        }
        View close = findViewById(id("nm_webview_close"));
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.close();
                }
            });
        }
    }

    protected void initWebView(WebView view) {
        if (view == null) {
            return;
        }
        // The config's user agent is appended only once. The endsWith check stops a second
        // inflate, such as after rotation, from adding it again. Example: default "...Mobile" with
        // config "abc" becomes "...Mobile abc".
        if (!TextUtils.isEmpty(config.getUserAgent())
                && !view.getSettings().getUserAgentString().endsWith(config.getUserAgent())) {
            view.getSettings().setUserAgentString(view.getSettings().getUserAgentString() + " " + config.getUserAgent());
        }
        ViewGroup main = findViewById(id("nm_webview_main"));
        // Added only when unattached, and at index 0, so it is drawn before the container's other
        // children.
        if (main != null && view.getParent() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            main.addView(view, 0);
        }
    }

    protected void initCustomViews(Map<String, View> customViews) {
        if (customViews == null) {
            return;
        }
        View backButton = customViews.get("backButton");
        if (backButton != null) {
            // Each custom view's visibility follows its config flag, and its listeners are wired
            // either way.
            backButton.setVisibility(config.getUseFloatingBackButton() ? View.VISIBLE : View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onBackPressed();
                }
            });
        }
        View controllerBar = customViews.get("controllerBar");
        if (controllerBar != null) {
            controllerBar.setVisibility(config.getUseControllerBar() ? View.VISIBLE : View.GONE);
            View goBack = findViewById(id("nm_webview_go_back"));
            View goForward = findViewById(id("nm_webview_go_forward"));
            if (goBack != null) {
                goBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through getWebView, so after rotation the buttons act on the same
                        // kept web view.
                        if (getWebView().canGoBack()) {
                            getWebView().goBack();
                        }
                    }
                });
            }
            if (goForward != null) {
                goForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getWebView().canGoForward()) {
                            getWebView().goForward();
                        }
                    }
                });
            }
        }
        View notShowToday = customViews.get("notShowToday");
        if (notShowToday != null) {
            notShowToday.setVisibility(config.getUseNotShowToday() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The default layout does nothing when the keyboard shows or hides.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardShowing) {
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Rotation inflates the same layout name again, so resources can pick the variant for the
        // new orientation; the web view and its page are carried over.
        reinflate(Utils.getLayoutId(activity, "nm_webview"));
    }

    @Override
    public BaseCutoutManager getCutoutManager() {
        return null;
    }

    @Override
    public void onPageLoading(boolean isLoading, String title) {
        Map<String, View> customViews = getCustomViews();
        View progressBar = customViews == null ? null : customViews.get("progressBar");
        if (progressBar != null) {
            // The progress bar shows only while loading and only when the config asks, so a
            // finished load always hides it.
            progressBar.setVisibility(isLoading && config.getUseProgressBar() ? View.VISIBLE : View.GONE);
        }
        TextView titleText = findViewById(id("nm_webview_title_text"));
        // The title is set only when loading ends; a null title leaves the old text in place.
        if (!isLoading && titleText != null && title != null) {
            titleText.setText(title);
        }
        ViewGroup errorLayout = getErrorLayout();
        // A new load hides the error layout, and onPageError shows it again if that load fails
        // too.
        if (isLoading && errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageError() {
        ViewGroup errorLayout = getErrorLayout();
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isNotShowTodayChecked() {
        Map<String, View> customViews = getCustomViews();
        View notShowToday = customViews == null ? null : customViews.get("notShowToday");
        // True only for a visible, checked CheckBox. A notShowToday view of another type, or one
        // hidden by config, always answers false.
        return notShowToday instanceof CheckBox && notShowToday.getVisibility() == View.VISIBLE
                && ((CheckBox) notShowToday).isChecked();
    }
}
