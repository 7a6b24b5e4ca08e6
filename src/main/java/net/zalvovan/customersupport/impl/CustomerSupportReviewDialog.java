/*
 * Shows a review page in a WebView dialog and closes it once navigation reaches a URL that
 * contains the start URL followed by "/result". That event is recorded in isSendReview, which
 * callers read through getIsSendReview after the dialog closes. Around each load, the progress
 * bar, error layout, back button and title follow page start, finish and error events.
 * setIsLogging turns on URL logging for page starts and navigations.
 */
package net.zalvovan.customersupport.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalvovan.Log;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.Utils;

class CustomerSupportReviewDialog extends ZalvovanDialog {
    private static final String TAG = CustomerSupportReviewDialog.class.getName();
    private Activity activity;
    private String url;
    /**
     * Derived in the constructor, so it survives dismiss() nulling url; a start url "X" gives
     * "X/result".
     */
    private String resultUrl;
    private boolean isLogging = false;
    private boolean isError = false;
    /**
     * Only ever set to true, and never reset for the life of the dialog.
     */
    private boolean isSendReview = false;

    public CustomerSupportReviewDialog(Activity activity, int theme, String url) {
        super(activity, theme);

        this.activity = activity;
        this.url = url;
        this.resultUrl = url + "/result";
    }

    @Override
    public void dismiss() {
        activity = null;
        url = null;

        super.dismiss();
    }

    public boolean getIsSendReview() {
        return isSendReview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout",
                "nm_customersupport_review"));

        final ProgressBar progressBar = (ProgressBar) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_progressbar"));

        final View errorLayout = findViewById(Utils.getResourceId(activity.getApplicationContext(),
                "id", "nm_customersupport_error_layout"));

        final WebView webView = (WebView) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_webview"));
        WebSettings webviewSetting = webView.getSettings();
        // Only JavaScript is changed here; cache and form-data settings stay at the WebView
        // defaults.
        webviewSetting.setJavaScriptEnabled(true);

        final Button backpressedButton = (Button) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_backpressed"));
        backpressedButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Unlike the hardware back key, this button only goes back and never closes or
                // hides anything; its visibility is set by the page callbacks.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        Button closeButton = (Button) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_close"));
        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                cancel();
                dismiss();
            }
        });

        final TextView titleTextView = (TextView) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "nm_customersupport_title"));

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // Clearing isError at each start keeps an earlier failure from showing the error
                // layout over a later page that loads fine.
                isError = false;
                if (isLogging) {
                    Log.i(TAG, "url " + url);
                }
                super.onPageStarted(view, url, favicon);
            }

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
                setTitle(view);

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                // On error the back button is not recomputed here, because onReceivedError already
                // set it for the failed load.
                if (isError) {
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    if (webView.canGoBack()) {
                        backpressedButton.setVisibility(View.VISIBLE);
                    } else {
                        backpressedButton.setVisibility(View.GONE);
                    }
                    webView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                isError = true;
                if (webView.canGoBack()) {
                    backpressedButton.setVisibility(View.VISIBLE);
                } else {
                    backpressedButton.setVisibility(View.GONE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // The match is a substring test, so a URL with resultUrl followed by a query still
            // counts. isSendReview is set before dismiss(), so it is already true once the dialog
            // closes, and returning true keeps the result page from loading.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isLogging) {
                    Log.i(TAG, "shouldOverrideUrlLoading url "
                            + url);
                }
                if (url.contains(resultUrl)) {
                    isSendReview = true;
                    dismiss();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
        // A plain WebChromeClient, so alerts and file choosers get only the default WebView
        // handling.
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(url);
    }

    /**
     * Affects only the URL logging in onPageStarted and shouldOverrideUrlLoading, so call it
     * before the first page loads.
     */
    public void setIsLogging(boolean isLogging) {
        this.isLogging = isLogging;
    }
}
