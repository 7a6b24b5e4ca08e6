/*
 * Shows a dialog that hosts a WebView on freeChargeUrl and decides, URL by URL, where the page's
 * navigation goes. onCreate inflates the layout and looks up the progress bar, back, close, title
 * and error widgets. It calls initWebView last, because that call starts the load whose callbacks
 * use those widgets. The WebViewClient does one of four things with each URL: keeps it in the
 * WebView, opens a run-or-install prompt, grants a reward through the listener and then follows an
 * action= target, or hands it to another activity. isError is shared by onReceivedError,
 * onPageStarted and onPageFinished, and it decides whether the page or the error view is shown.
 * The chrome client turns JavaScript alerts and confirms into native dialogs.
 */
package net.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalvovan.Log;
import net.zalvovan.UiView;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.util.DialogUtility;
import net.zalvovan.util.Utils;

class FreeChargeDialog extends ZalvovanDialog {
    public static final String RUN_URL = "run://";
    public static final String KEY_PACKAGENAME = "packageName";
	public static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";

	// 이 문자열을 포함한 URL이 호출되면 보상을 지급해야 한다.
	private final String REWARD_STRING = "http://receiverewardok";
	private final String ACTION_STRING = "action=";
	/**
	 * Any URL containing this substring gets the default handling and stays inside the WebView.
	 */
	private final String ZALVOVAN_URL = "zalvovan.net"; // 넷마블 홈페이지
	private final String TAG = "FreeChargeDialog";

	/**
	 * Set by onReceivedError and cleared when the next page starts; onPageFinished reads it to
	 * choose between the page and the error view.
	 */
	private boolean isError = false;
	
	// UI Widgets
	private WebView webView;
	private TextView titleTextView;
	private Button backpressedButton;
	private Button closeButton;
	private ProgressBar progressBar;
	private View errorView;

	// View Initializer
	private void initBackPressedButton() {
		// The id is resolved by resource name at run time, so a layout without this view fails at
		// once with an Error instead of leaving a null button.
		backpressedButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_freecharge_view_backpressed"));
		if (backpressedButton == null) {
			throw new Error("nm_freecharge_view_backpressed is not found. nm_freecharge_view.xml is modified?");
		}

		backpressedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : backpressedButton");
				
				// Steps back through the WebView history like the back key, but when there is no
				// history the dialog stays open.
				if (null != webView && webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
	}

	private void initCloseButton() {
		closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_freecharge_view_close"));
		if (closeButton == null) {
			throw new Error("nm_freecharge_view_close is not found. nm_freecharge_view.xml is modified?");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : closeButton");
				
				dismiss();
			}
		});
	}

	/**
	 * A missing title only logs a warning; setTitle checks for null before writing to it.
	 */
	private void initTitleTextView() {
		titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_freecharge_view_title"));
		if (titleTextView == null) {
			Log.w(TAG, "nm_freecharge_view_title is not found. nm_freecharge_view.xml is modified?");
		}
	}

	private void initErrorView() {
		errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_freecharge_view_error_layout"));
		if (errorView == null) {
			Log.w(TAG, "nm_freecharge_view_error_layout is not found. nm_freecharge_view.xml is modified?");
		}
	}

	/**
	 * The progress bar is optional, because setProgressBar ignores a null bar.
	 */
	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_freecharge_view_progressbar"));
		if (progressBar == null) {
			Log.w(TAG, "nm_freecharge_view_progressbar is not found. nm_freecharge_view.xml is modified?");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_freecharge_view_webview"));
		if (webView == null) {
			throw new Error("nm_freecharge_view_backpressed is not found. nm_freecharge_view.xml is modified?");
		}

		// Use Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Both clients are instance fields created when the object is constructed, so they exist
		// before onCreate reaches this point.
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// load target url
		webView.loadUrl(freeChargeUrl);
	}

	// View Resources
	private Activity activity;
	/**
	 * Start page; onPageFinished also uses it to hide the back button on any URL that contains it.
	 */
	private String freeChargeUrl;
	private String gameInfoUrl;
	/**
	 * May be null; when set, it gets onRewarded every time a reward URL is intercepted.
	 */
	private UiView.ShowViewListener showViewListener;

	// Constructor
	public FreeChargeDialog(final Activity activity, int theme, String freeChargeUrl, String gameInfoUrl, UiView.ShowViewListener showViewListener) {
		super(activity, theme);
		this.freeChargeUrl = freeChargeUrl;
		this.gameInfoUrl = gameInfoUrl;
		this.activity = activity;
		this.showViewListener = showViewListener;

		Log.d(TAG, "FreeChargeDialog params"
				+ "\nurl : " + freeChargeUrl
				+ "\ngameInfoUrl : " + gameInfoUrl
				+ "\nactivity : " + activity
				+ "\nshowViewListener : " + showViewListener
				);
	}
	
	// Sets the WebView client class and overloading functions.
	WebViewClient webViewClient = new WebViewClient() {
		// Copies the loaded page's title into the header, skipping quietly when either view is
		// absent.
		private void setTitle(WebView view) {
			if (view == null) {
				Log.w(TAG, "webView is null");
				return;
			}
			if (titleTextView == null) {
				Log.w(TAG, "titleTextView is null");
				return;
			}

			String title = view.getTitle();
			titleTextView.setText(title);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : " + url);
			setTitle(view);
			setProgressBar(View.GONE);

			// A failed load hides the page and the title and shows the error view in their place.
			if (isError) {
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.GONE);
			} else {
				// On the start page the back button is hidden even if history exists; on other
				// pages it shows only when the WebView can go back.
				if (url.contains(freeChargeUrl)) {
					backpressedButton.setVisibility(View.GONE);
				} else {
					if (webView.canGoBack()) {
						backpressedButton.setVisibility(View.VISIBLE);
					} else {
						backpressedButton.setVisibility(View.GONE);
					}
				}

				webView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				titleTextView.setVisibility(View.VISIBLE);
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			// Clearing the flag here keeps an earlier failure from hiding the next page; an error
			// during this load sets it again before onPageFinished runs.
			isError = false;
			setProgressBar(View.VISIBLE);

			// handle the reward URL here on platforms older than Honeycomb
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && url.contains(REWARD_STRING)) {
				Log.d(TAG, "showViewListener. onRewarded");
				if (showViewListener != null) {
					Log.d(TAG, "showViewListener. onRewarded");
					showViewListener.onRewarded();
				}

				ZalvovanLog.rewardFreeCharge();

				int start = url.indexOf(ACTION_STRING);

				if (start > -1) {
					url = url.substring(start + ACTION_STRING.length());
					Log.d("shouldOverrideUrlLoading - substring", url);
					view.loadUrl(url);
				} else {
					super.onPageStarted(view, url, favicon);
				}
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w(TAG, "onReceivedError : " + freeChargeUrl);
			isError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);
			boolean isOverrided = true;

			if (url.contains(ZALVOVAN_URL)) {
				isOverrided = super.shouldOverrideUrlLoading(view, url);
			} else if(url.contains(RUN_URL)) {
				Log.d(TAG, "RUN WINDOW");

				String gameCode = url.split("\\?")[0].substring(RUN_URL.length());

				Uri uri = Uri.parse(url);
				String packageName = null;

				// getQueryParameter throws for opaque URIs; packageName then stays null and the
				// gameInfoUrl path below is used.
				try {
					packageName = uri.getQueryParameter(KEY_PACKAGENAME);
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}

				Log.v(TAG, "gameCode : " + gameCode);
				Log.v(TAG, "packageName : " + packageName);

				// Without a package name, the prompt is built from gameInfoUrl and the game code;
				// with one, it targets that package directly.
				if (TextUtils.isEmpty(packageName)) {
					DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
				} else {
					DialogUtility.showRunOrInstallGame(activity, packageName, 0);
				}

				ZalvovanLog.clickShoutCut(gameCode);
			} else if(url.contains(REWARD_STRING)) {
				Log.d(TAG, "showViewListener. onRewarded");

				if (showViewListener != null) {
					showViewListener.onRewarded();
				}
					
				ZalvovanLog.rewardFreeCharge();
				
				int start = url.indexOf(ACTION_STRING);

				if (start > -1) {
					url = url.substring(start + ACTION_STRING.length());
					Log.d("shouldOverrideUrlLoading - substring", url);
					view.loadUrl(url);
				} else {
					// A reward URL without an action= part falls back to the default handling
					// after the reward has been given.
					isOverrided = super.shouldOverrideUrlLoading(view, url);
				}
			} else {
				// Any other scheme or host is sent to the system as a VIEW intent; isOverrided
				// stays true, so the WebView never loads it, and if no app handles it only a
				// warning is logged.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity for : " + url);
				}
			}

			// True means the WebView does not navigate to the URL itself.
			return isOverrided;
		}
	};

	// Sets the chrome handler.
	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// When no dialog can be shown, the result is cancelled so the page's script is not
			// left waiting; returning true in every case tells the WebView that this method
			// handled the alert.
			if (activity == null) {
				Log.w(TAG, "onJsAlert. activity is null");
				result.cancel();
			} else if (activity.isFinishing()) {
				Log.w(TAG, "onJsAlert. activity is finishing");
				result.cancel();
			} else {
				// OK confirms the alert; dismissing the dialog with the back key cancels it.
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}
				).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
			}

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			if (activity == null) {
				Log.w(TAG, "onJsConfirm. activity is null");
				result.cancel();
			} else if (activity.isFinishing()) {
				Log.w(TAG, "onJsConfirm. activity is finishing");
				result.cancel();
			} else {
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}
				).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
			}

			return true;
		}
	};

	/**
	 * All progress-bar visibility changes go through here, so a layout without the bar only logs a
	 * warning.
	 */
	private void setProgressBar(int visibility) {
		if (progressBar == null) {
			Log.w(TAG, "progressBar is null");
			return;
		}
		progressBar.setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		// The back key walks the WebView history first and closes the dialog only when there is no
		// page left to go back to.
		if (null != webView && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is found by name, so the view ids resolved in the init methods must exist in
		// it.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_freecharge_view"));

		// check cookie
		Log.d(TAG, "cookie : " + CookieManager.getInstance().getCookie(freeChargeUrl));

		// The widget lookups come before initWebView because its load triggers callbacks that use
		// these fields.
		initProgressBar();
		initBackPressedButton();
		initCloseButton();
		initTitleTextView();
		initErrorView();
		initWebView();
	}
}
