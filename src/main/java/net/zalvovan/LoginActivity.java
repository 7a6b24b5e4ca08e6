/*
 * Hosts a WebView login page for the session's login URL and tells the caller about success by
 * finishing with RESULT_OK. onCreate first sets up fullscreen handling, then builds the layout and
 * WebView clients in setUi, then loads loginUrl plus "/login" with locale, game code, tracking ID
 * and device keys as query parameters. When a page starts loading a URL under loginUrl plus
 * "/catchLogin", the host's cookies are parsed into SessionDataManager before the activity
 * finishes. The WebView callbacks share the isError flag, so each finished page shows either the
 * WebView or the error view. A global layout listener toggles fullscreen as the soft keyboard
 * appears and hides.
 */
package net.zalvovan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

public class LoginActivity extends Activity {

    /**
     * Header title text, looked up at the end of setUi. Page-finished callbacks write the page
     * title into it, and they only run after onCreate has loaded a URL.
     */
    private TextView title;
    private View progress;
    private View errorView;
    private WebView webView;
    /**
     * Base URL from SessionImpl, assigned in onCreate after setUi. onPageStarted reads it, and
     * that callback can only fire after the loadUrl at the end of onCreate.
     */
    private String loginUrl;
    /**
     * Path appended to loginUrl to form the URL that signals a completed login.
     */
    private final String completeUrl = "/catchLogin";
    
    private final String TAG = LoginActivity.class.getName();

    /**
     * Set by onReceivedError and cleared by each onPageStarted. onPageFinished reads it to choose
     * between the WebView and the error view for that load.
     */
    private boolean isError = false;

    /**
     * Sets fullscreen and registers a layout listener on the decor view, which compares the
     * visible frame with the root height to tell whether the keyboard is showing. When
     * Configuration.IS_CLEAR_FULLSCREEN is false nothing is set up. A missing window, decor view
     * or observer logs and returns early. It runs from onCreate and again from
     * onConfigurationChanged.
     */
    private void calculateSize() {
        if (!Configuration.IS_CLEAR_FULLSCREEN) {
            Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : " + Configuration.IS_CLEAR_FULLSCREEN);
            return;
        }

        final Window window = getWindow();
        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        // Fullscreen is set first, and the layout listener below clears it while the keyboard is up.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decordView = window.getDecorView();
        if (decordView == null) {
            Log.e(TAG, "decordView is null");
            return;
        }
        
        ViewTreeObserver vto = decordView.getViewTreeObserver();
        if (vto == null) {
            Log.e(TAG, "decordView is null");
            return;
        }
        
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() { 
                Rect r = new Rect();
                decordView.getWindowVisibleDisplayFrame(r);
                // Pixels of the root view hidden below the visible frame, which is the space the
                // soft keyboard takes.
                int heightDiff = decordView.getRootView().getHeight() - r.bottom;

                // More than 15% of the root height counts as the keyboard. Example: with a 2000 px
                // root and a visible bottom of 1200, diff is 800, which exceeds 300, so the
                // keyboard is on. With a visible bottom of 1950, diff is 50, so the keyboard is
                // off.
                if (heightDiff > decordView.getRootView().getHeight() * 0.15) { // 키보드 올라온 경우
                    keyboradOn();
                } else { // 키보드 내려간 경우
                    keyboardOff();
                }
            }
        };
        
        // addOnGlobalLayoutListener throws IllegalStateException when the observer is no longer
        // alive. In that case the exception is printed and the listener is not added.
        try {
            vto.addOnGlobalLayoutListener(listener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * URL 에서 프로토콜 제거
     */
    private String getUrlWithoutProtocol(String url) {
        String resultUrl = url;

        if(resultUrl == null) {
            return null;
        }

        int idx = resultUrl.indexOf(':');
        if( -1 != idx) {
            resultUrl = resultUrl.substring(idx);
        }
        return resultUrl;
    }

    /**
     * Copies the channel ID, channel token and persistent token from the login host's cookies into
     * SessionDataManager. Keys are matched with contains(), so a cookie name that only includes
     * one of these names also matches. Each value keeps any '=' characters it contains.
     */
    private void getChannelInfo(String url) {
        // Cookies are read for the URL that ended the login, so only the cookies the WebView holds
        // for that host and path are seen.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookies = cookieManager.getCookie(url);
        Log.v(TAG, "cookies : " + (cookies != null ? "received" : null));

        if(cookies == null) {
            return;
        }

        // Each entry is split on its first '=', and entries without '=' are skipped. The leading
        // space left after each ';' stays on the key, which contains() still matches.
        String [] nodes = cookies.split(";");
        for(String node : nodes) {
            String [] tokens = node.split("=", 2);
            if(tokens.length > 1) {
                String key = tokens[0];
                if( key.contains("UserNumber")) {
                    Log.v(TAG, "channelID : " + tokens[1]);
                    SessionDataManager.setChannelID(getApplicationContext(), Channel.EveryZalvovan, tokens[1]);
                } else if(key.contains("PublicToken")) {
                    Log.v(TAG, "channelToken received");
                    SessionDataManager.setChannelToken(getApplicationContext(), Channel.EveryZalvovan, tokens[1]);
                } else if(key.contains("PersistentToken")) {
                    Log.v(TAG, "PersistentToken received");
                    SessionDataManager.setPersistentToken(getApplicationContext(), tokens[1]);
                }
            }
        }
    }

    /**
     * Clears and then sets the fullscreen flag again, restoring the state calculateSize began with
     * once the keyboard is gone.
     */
    private void keyboardOff() {
        final Window window = getWindow();
        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Leaves fullscreen and switches soft input to resize mode, so the window shrinks above the
     * keyboard instead of the page being covered.
     */
    private void keyboradOn() {
        final Window window = getWindow();
        if (window == null) {
            Log.e(TAG, "window is null");
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    /**
     * Inflates the login layout, configures the WebView and attaches its page and script-dialog
     * clients, then wires the header back and refresh buttons. It must run after
     * requestWindowFeature because it calls setContentView. JavaScript is on, caching is off and
     * form data is not saved, so each load goes to the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUi() {
        setContentView(Utils.getLayoutId(getApplicationContext(), "nm_login_activity"));

        errorView = findViewById(Utils.getViewId(getApplicationContext(), "nm_sign_activity_error"));
        progress = findViewById(Utils.getViewId(getApplicationContext(), "nm_sign_activity_progress_bar"));

        webView = (WebView)findViewById(Utils.getViewId(getApplicationContext(), "nm_sign_activity_webview"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                // The page title replaces the header text on every finished load, including failed
                // ones.
                String curtitle = view.getTitle();
                title.setText(curtitle);
                if(isError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                // Each new load starts clean, so an error from an earlier page no longer hides the
                // WebView.
                isError = false;
                // Login is detected when any page starts to load a URL that begins with loginUrl plus
                // "/catchLogin", ignoring the protocol. Cookies are read before finish() so the
                // tokens are stored before RESULT_OK reaches the caller.
                if(getUrlWithoutProtocol(url).startsWith(getUrlWithoutProtocol(loginUrl + completeUrl))) {
                    getChannelInfo(url);
                    // RESULT_OK is set before finish() so the caller receives it. The completion
                    // page itself is never shown, because the activity finishes as soon as that
                    // page starts loading.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                // The flag is only read when the page finishes loading.
                isError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                // Returning the default lets the WebView follow every link itself, including the
                // completion URL, so onPageStarted sees it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // 웹 크롬 클라이언트 설정
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                Log.v(TAG, "onJsAlert " + message);
                // No dialog is built for an activity that is finishing. Cancelling the result
                // still releases the page's script, which would otherwise wait for an answer.
                if(isFinishing()) {
                    Log.w(TAG, "onJsAlert. activity is finishing");
                    result.cancel();
                    return true;
                }

                // Returning true means this dialog must confirm or cancel the result. The OK
                // button confirms it and dismissing the dialog cancels it.
                new AlertDialog.Builder(LoginActivity.this).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                Log.v(TAG, "onJsConfirm " + message);
                // Same early cancel as in onJsAlert.
                if(isFinishing()) {
                    Log.w(TAG, "onJsConfirm. activity is finishing");
                    result.cancel();
                    return true;
                }
                // OK confirms the result, while Cancel and a back-dismiss both cancel it, so the
                // page's confirm() returns true only for OK.
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 100 hides the bar, and any lower value shows it again, so a reload
                // or a new page brings it back.
                if(100 <= newProgress) {
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        title = (TextView)findViewById(Utils.getViewId(getApplicationContext(), "nm_base_header_title"));

        Button button = (Button)findViewById(Utils.getViewId(getApplicationContext(), "nm_base_header_backpress_button"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button walks the WebView history first. It closes the activity
                // only when no history is left, leaving the result at its default.
                if(webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        button = (Button)findViewById(Utils.getViewId(getApplicationContext(), "nm_base_header_refresh_button"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload repeats the current page, and onPageStarted then resets isError.
                webView.reload();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same order as the header back button.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the fullscreen setup after a configuration change, and each call registers
        // another layout listener.
        calculateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView in setUi, since window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        calculateSize();
        setUi();
        
        SessionImpl sessionImpl = SessionImpl.getInstance();
        // loginUrl must be set before loadUrl, because onPageStarted compares every started URL
        // against it.
        loginUrl = sessionImpl.getUrl("loginUrl");

        CookieManager cookieManager = CookieManager.getInstance();
        Log.v(TAG, "cookie : " + (cookieManager.getCookie(loginUrl) != null ? "received" : null));

        // Builds loginUrl +
        // "/login?locale=ko_KR&gameCode=…&trackingId=…&encryptedDeviceKey=…&nmDeviceKey=…", with
        // the Android ID last. The locale takes its language_COUNTRY form, and each value is
        // appended as returned.
        StringBuffer urlSb = new StringBuffer();
        urlSb.append(loginUrl);
        urlSb.append("/login");
        urlSb.append("?locale=");
        urlSb.append(Locale.getDefault().toString());
        urlSb.append("&gameCode=");
        urlSb.append(Configuration.getGameCode());
        urlSb.append("&trackingId=");
        urlSb.append(sessionImpl.getTrackingID());
        urlSb.append("&encryptedDeviceKey=");
        urlSb.append(sessionImpl.getDeviceKey());
        urlSb.append("&nmDeviceKey=");
        urlSb.append(Utils.getAndroidID(getApplicationContext()));

        webView.loadUrl(urlSb.toString());
    }  
}
