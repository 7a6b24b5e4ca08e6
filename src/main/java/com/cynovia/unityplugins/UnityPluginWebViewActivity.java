package com.cynovia.unityplugins;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cynovia.common.Log;

/**
 * A page shown in a web view over the game: the URL is the starting intent's data. While it is
 * shown it is selfActivity, the context the story plug-in shows its messages on.
 */
public class UnityPluginWebViewActivity extends Activity {
    public static Activity selfActivity = null;

    public static void Log(String message) {
        Log.Print("[UnityPluginWebViewActivity] " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfActivity = this;
        WebView webView = new WebView(this);
        setContentView(webView);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (selfActivity == this) {
            selfActivity = null;
        }
    }
}
