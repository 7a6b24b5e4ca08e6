/*
 * Shows a support web page in a dialog whose WebView, progress bar, error layout, back button and
 * title are all looked up by resource name. onCreate installs a WebViewClient and a
 * WebChromeClient. The WebViewClient switches those views around each page load and sends store
 * links or links to other hosts to an outside activity. The WebChromeClient turns JavaScript
 * alerts and confirms into native AlertDialogs and keeps the page's file-chooser callback. File
 * picks go through a FileUploader, which is also exposed to page scripts as "ZalvovanS". The host
 * activity must forward its results to onActivityResult, which answers whichever callback is
 * pending.
 */
package net.zalvovan.customersupport.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalvovan.Log;
import net.zalvovan.uiview.FileUploader;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.Utils;

class CustomerSupportDialog extends ZalvovanDialog {
    private static final String TAG = CustomerSupportDialog.class.getName();
    /**
     * Any requested URL that contains this prefix anywhere is handed to an outside app through
     * ACTION_VIEW instead of being loaded here.
     */
    private final String MARKET_LINK_URL = "market://details?id=";
    private Activity activity;
    private String url;
    /**
     * Pending callback from the single-Uri openFileChooser overloads; set when the page asks for a
     * file and nulled once onActivityResult answers it.
     */
    private ValueCallback<Uri> valueCallback;
    /**
     * Pending callback from onShowFileChooser; it is answered with a one-element array.
     */
    private ValueCallback<Uri[]> valueCallbackForLollipop;
    /**
     * Set by onReceivedError and cleared in onPageStarted, so onPageFinished shows the error
     * layout only when the current load failed.
     */
    private boolean isError = false;
    /**
     * Created near the end of onCreate, before loadUrl; the chooser callbacks below call
     * openSelectImage on it.
     */
    private FileUploader fileUploader;
    private TextView titleTextView;
    private WebView webView;

    public CustomerSupportDialog(Activity activity, int theme, String url) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void dismiss() {
        activity = null;
        url = null;

        super.dismiss();
    }

    /**
     * Only request code 20140828 is handled, the same code given to FileUploader in onCreate. When
     * neither WebView callback is pending, the result goes down the FileUploader path instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 20140828)
            return;

        if (fileUploader != null && valueCallback == null
                && valueCallbackForLollipop == null) {
            // A null intent means nothing was picked, so the fixed code and "USER_CANCELED" are
            // reported back to the page through callJSCallback and no upload starts.
            if (data == null) {
                Log.w(TAG, "data is null");
                fileUploader.callJSCallback(
                        String.valueOf(131073),
                        "USER_CANCELED");
                return;
            }

            Uri result = data.getData();
            fileUploader.executeUpload(result);
        }

        // Each pending callback is answered once and then nulled, so the next chooser request
        // starts clean. With non-null data but a resultCode of RESULT_CANCELED, the callback still
        // receives null, because only RESULT_OK lets the Uri through.
        if (valueCallback != null) {
            if (data == null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
                Log.w(TAG, "data is null");
                return;
            }

            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            valueCallback.onReceiveValue(result);
            valueCallback = null;
        }

        if (valueCallbackForLollipop != null) {
            if (data == null) {
                valueCallbackForLollipop.onReceiveValue(null);
                valueCallbackForLollipop = null;
                Log.w(TAG, "data is null");
                return;
            }

            // The Lollipop callback takes an array, so the single Uri, or null when the result is
            // not RESULT_OK, is wrapped in a one-element array.
            Uri results[] = new Uri[1];
            results[0] = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();

            valueCallbackForLollipop.onReceiveValue(results);
            valueCallbackForLollipop = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key walks the WebView history first and closes the dialog only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and view ids are resolved by name through Utils.getResourceId against the
        // application context.
        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout",
                "nm_customersupport"));
        final ProgressBar progressBar = (ProgressBar) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_progressbar"));
        final View errorLayout = findViewById(Utils.getResourceId(activity.getApplicationContext(),
                "id", "nm_customersupport_error_layout"));

        // Setup webview
        webView = (WebView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
                "nm_customersupport_webview"));
        WebSettings webviewSetting = webView.getSettings();
        // JavaScript is needed for the page scripts and the ZalvovanS interface. With no cache and
        // no saved form data, every open fetches the page fresh and typed input is not kept.
        webviewSetting.setJavaScriptEnabled(true);
        webviewSetting.setNeedInitialFocus(false);
        webviewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webviewSetting.setSaveFormData(false);

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        final Button backpressedButton = (Button) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_backpressed"));
        backpressedButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // With history the button goes back; without it, the button hides itself, and it
                // is shown again only after a page finishes or an error.
                if (webView.canGoBack())
                    webView.goBack();
                else
                    backpressedButton.setVisibility(View.GONE);
            }
        });

        Button closeButton = (Button) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_close"));
        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // cancel() notifies any cancel listener on the dialog, then dismiss() clears the
                // held activity and url.
                cancel();
                dismiss();
            }
        });

        titleTextView = (TextView) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_title"));

        // The start URL's host. Later navigations are compared to it case-insensitively. When url
        // is null, supportHost is null, and then only market links leave the WebView.
        final String supportHost = url == null ? null : Uri.parse(url).getHost();

        WebViewClient webViewClient = new WebViewClient() {

            private void setTitle(WebView view) {
                if (view == null) {
                    Log.e(TAG, "webView is null");
                    return;
                }

                if (titleTextView == null) {
                    Log.e(TAG, "titleTextView is null");
                    return;
                }

                String title = view.getTitle();
                titleTextView.setText(title);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v(TAG, "onPageFinished : " + url);

                setTitle(view);

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // isError decides whether the page or the error layout is visible after each load.
                if (isError) {
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }

                // The back button is shown only while the WebView has history to return to.
                if (webView.canGoBack()) {
                    backpressedButton.setVisibility(View.VISIBLE);
                } else {
                    backpressedButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted : " + url);
                progressBar.setVisibility(View.VISIBLE);
                // Clearing isError at every page start means an earlier failure does not hide a
                // later page that loads fine.
                isError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                Log.v(TAG, "onReceivedError : " + url);
                isError = true;

                if (webView.canGoBack()) {
                    backpressedButton.setVisibility(View.VISIBLE);
                } else {
                    backpressedButton.setVisibility(View.GONE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading : " + url);
                // Suppose a link points to a different host than supportHost. It is opened with
                // ACTION_VIEW and true is returned, so the WebView does not load it; if
                // startActivity throws, for example because no app can handle it, the error is
                // only printed. Same-host links show the progress bar and are loaded as usual.
                if (url.contains(MARKET_LINK_URL)
                        || (supportHost != null && !supportHost.equalsIgnoreCase(Uri.parse(url).getHost()))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                progressBar.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output goes to the log at error level; returning true marks the
                // message as handled.
                Log.e("Console Webview", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                Log.w(TAG, "onJsAlert : " + message);

                // With no activity, or one that is finishing, the JsResult is cancelled so the
                // page's script is released without a dialog. Otherwise a non-cancelable
                // AlertDialog is shown, so OK is the only way to resolve the result.
                if (activity == null) {
                    Log.w("webview", "this activity is null");
                    result.cancel();
                } else if (activity.isFinishing()) {
                    Log.w("webview", "this activity is closed");
                    result.cancel();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);

                    b.setMessage(message).setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                }

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                    final JsResult result) {
                Log.w(TAG, "onJsConfirm : " + message);

                // Same guards as onJsAlert; here OK confirms and Cancel cancels, which gives the
                // page's confirm() its true or false.
                if (activity == null) {
                    Log.w("webview", "this activity is null");
                    result.cancel();
                } else if (activity.isFinishing()) {
                    Log.w("webview", "this activity is closed");
                    result.cancel();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);

                    b.setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    }).setCancelable(false).create().show();
                }

                return true;
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                Log.v(TAG, "onShowFileChooser");
                // The callback is stored for onActivityResult and the image picker is opened;
                // returning true tells the WebView the chooser is handled here.
                valueCallbackForLollipop = filePathCallback;
                fileUploader.openSelectImage();
                return true;
            }

            // For Android < 3.0
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.v(TAG, "openFileChooser For Android < 3.0");
                // These openFileChooser overloads carry no @Override; each one stores the
                // single-Uri callback, which onActivityResult answers later.
                valueCallback = uploadMsg;
                fileUploader.openSelectImage();
            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.v(TAG, "openFileChooser For For Android 3.0+");
                valueCallback = uploadMsg;
                fileUploader.openSelectImage();
            }

            // For Android 4.1+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                    String capture) {
                Log.v(TAG, "openFileChooser For For Android 4.1+");
                valueCallback = uploadMsg;
                fileUploader.openSelectImage();
            }
        };
        webView.setWebChromeClient(webChromeClient);

        // Created after both clients and before loadUrl, so it exists before any page can ask for
        // a file. Its request code must match the check in onActivityResult.
        fileUploader = new FileUploader(activity, webView, 20140828);
        webView.addJavascriptInterface(fileUploader, "ZalvovanS");

        webView.loadUrl(url);
    }
}
