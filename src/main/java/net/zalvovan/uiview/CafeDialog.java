/*
 * Shows a cafe page in a WebView inside a dialog, with back and close buttons, a page title, a
 * progress bar and a tap-to-reload error view. onCreate loads the layout, then finds and wires
 * each view; initWebView runs last and starts the first load. The WebViewClient sends links to
 * other hosts out to other apps. It also tracks load failures in isError, which is reset when a
 * page starts and read when it finishes. The WebChromeClient turns page alerts and confirms into
 * native dialogs and starts image picking through FileUploader. The picked result comes back
 * through onActivityResult, which the owning activity has to call, since a Dialog gets no activity
 * results of its own.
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
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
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
import net.zalvovan.util.Utils;

class CafeDialog extends ZalvovanDialog {
	private final String TAG = "CafeDialog";

	/**
	 * Request code given to FileUploader and checked in onActivityResult; results that carry any
	 * other code are ignored.
	 */
	private final static int CAFE_RESULT_CODE = 20150414;

	private Activity activity;
	private Button backpressedButton = null;
	private Button closeButton = null;
	private View errorView = null;
	/**
	 * Set by onReceivedError and cleared by onPageStarted, so onPageFinished only sees an error
	 * from the load that is finishing.
	 */
	private boolean isError = false;
	private ProgressBar progressBar = null;
	private TextView titleTextView = null;
	private WebView webView = null;

	/**
	 * Used for the first load, as the host that counts as internal, and as the substring that
	 * marks the start page.
	 */
	private String cafeUrl = "";

	private FileUploader fileUploader = null;
	/**
	 * Chooser callbacks wait here until onActivityResult answers them, and are then nulled so each
	 * one gets a single answer.
	 */
	private ValueCallback<Uri> valueCallback = null;
	private ValueCallback<Uri[]> valueCallbackForLollipop = null;

	public CafeDialog(Activity activity, int themeResId, String cafeUrl) {
		super(activity, themeResId);

		this.cafeUrl = cafeUrl;
		this.activity = activity;

		Log.d(TAG, "FreeChargeDialog params\n" +
				   "url : " + cafeUrl + "\n" +
				   "cafeUrl : " + cafeUrl + "\n" +
				   "activity : " + activity);
	}

	/**
	 * Back, close and the WebView are required and throw Error when missing; progress bar, title
	 * and error view only log a warning.
	 */
	private void initBackPressedButton() {
		backpressedButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_cafe_view_backpressed"));
		if (backpressedButton == null) {
			throw new Error("nm_cafe_view_backpressed is not found. nm_cafe_view.xml is modified?");
		}

		// 뒤로가기 버튼 Listener
		backpressedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : backpressedButton");

				// This only steps back through history; on the first page a tap does nothing,
				// unlike the system back key.
				if (webView != null) {
					if (webView.canGoBack()) {
						webView.goBack();
					}
				}
			}
		});
	}

	private void initCloseButton() {
		closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_cafe_view_close"));
		if (closeButton == null) {
			throw new Error("nm_cafe_view_close is not found. nm_cafe_view.xml is modified?");
		}

		// 닫기 버튼 Listener
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : closeButton");

				dismiss();
			}
		});
	}

	private void initErrorView() {
		errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_cafe_view_error_layout"));
		if (errorView == null) {
			Log.w(TAG, "nm_cafe_view_error_layout is not found. nm_cafe_view.xml is modified?");
			return;
		}

		// Tapping the error view reloads the page, which starts onPageStarted and clears isError
		// again.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.v(TAG, "errorView click");

				if (webView != null) {
					webView.reload();
				}
			}
		});
	}

	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_cafe_view_progressbar"));
		if (progressBar == null) {
			Log.w(TAG, "nm_cafe_view_progressbar is not found. nm_cafe_view.xml is modified?");
		}
	}

	private void initTitleTextView() {
		titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_cafe_view_title"));
		if (titleTextView == null) {
			Log.w(TAG, "nm_cafe_view_title is not found. nm_cafe_view.xml is modified?");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_cafe_view_webview"));
		if (webView == null) {
			throw new Error("nm_cafe_view_webview is not found. nm_cafe_view.xml is modified?");
		}

		// Built before the chrome client is set, because the file chooser callbacks call
		// fileUploader directly.
		fileUploader = new FileUploader(activity, webView, CAFE_RESULT_CODE);

		//웹뷰 설정
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// Lets page scripts call fileUploader under the name ZalvovanS, so an upload can start
		// with no chooser callback pending; onActivityResult handles that case first.
		webView.addJavascriptInterface(fileUploader, "ZalvovanS");
		//웹뷰 호출
		webView.loadUrl(cafeUrl);
	}

	private void setProgressBar(int visibility) {
		if (progressBar == null) {
			Log.w(TAG, "progressBar is null");
			return;
		}

		progressBar.setVisibility(visibility);
	}

	/**
	 * Example: onShowFileChooser stores the Lollipop callback; the user picks an image with
	 * RESULT_OK; the third branch wraps data.getData() in a one-element array, answers and clears
	 * the callback. If data is null, each pending callback gets null instead.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (requestCode == CAFE_RESULT_CODE) {
			// 파일 선택 콜백 없이 요청된 업로드
			if (fileUploader != null && valueCallback == null && valueCallbackForLollipop == null) {
				if (data == null) {
					Log.w(TAG, "data is null");
					return;
				}

				Uri result = data.getData();
				fileUploader.executeUpload(result);
			}

			// openFileChooser
			if (this.valueCallback != null) {
				if (data == null){
					valueCallback.onReceiveValue(null);
					valueCallback = null;
					Log.w(TAG, "data is null");
					return;
				} else {
					Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
					valueCallback.onReceiveValue(result);
					valueCallback = null;
				}
			}

			// onShowFileChooser for Android 5.0+
			if (valueCallbackForLollipop != null) {
				if (data == null) {
					valueCallbackForLollipop.onReceiveValue(null);
					valueCallbackForLollipop = null;
					Log.w(TAG, "data is null");
				} else {
					// A result other than RESULT_OK with data still present yields an array
					// holding one null, not a null array.
					Uri[] result = {data == null || resultCode != Activity.RESULT_OK ? null : data.getData()};
					valueCallbackForLollipop.onReceiveValue(result);
					valueCallbackForLollipop = null;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and falls through to the dialog's default behaviour
		// only when there is no history.
		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and each view id are resolved by resource name through Utils.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_cafe_view"));

		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(cafeUrl);
		// Only whether a cookie exists for the cafe URL is logged, never its value.
		Log.d(TAG, "cookie : " + (cookie != null ? "present" : "null"));

		// initWebView must come last: its load ends in onPageFinished, which uses the views found
		// by the earlier init calls.
		initProgressBar();
		initBackPressedButton();
		initCloseButton();
		initTitleTextView();
		initErrorView();
		initWebView();
	}

	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);
			Uri uri = Uri.parse(url);
			// A link whose host differs from the cafe URL's host, ignoring case, is opened outside
			// the WebView. If the cafe URL has no host, every link stays inside.
			String cafeHost = Uri.parse(cafeUrl).getHost();
			if (cafeHost != null && !cafeHost.equalsIgnoreCase(uri.getHost())) {
				// 카페 외부 링크는 외부 브라우저로 연다
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "no activity for : " + url);
				}
				// Returns true even when no app can open the link, so the WebView never follows an
				// external link.
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			isError = false;
			setProgressBar(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : " + url);
			setTitle(view);
			setProgressBar(View.GONE);

			// On error the page and title are hidden and the reload view is shown.
			if (isError) {
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.GONE);
			} else {
				// Example: if the finished URL is the cafe URL plus a query string, contains
				// matches and the back button stays hidden even when history exists.
				if (url.contains(cafeUrl)) {
					backpressedButton.setVisibility(View.GONE);
				} else if(webView.canGoBack()) {
					backpressedButton.setVisibility(View.VISIBLE);
				} else {
					backpressedButton.setVisibility(View.GONE);
				}

				webView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				titleTextView.setVisibility(View.VISIBLE);
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w(TAG, "onReceivedError : " + cafeUrl);
			isError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// Copies the page title into the title view; it does nothing when either view is null.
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
	};

	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Every path answers result exactly once, so the page script waiting on the alert is
			// always released. Returning true tells the WebView the app took over the dialog.
			if (activity == null) {
				Log.w(TAG, "onJsAlert. activity is null");
				result.cancel();
				return true;
			}

			if (activity.isFinishing()) {
				Log.w(TAG, "onJsAlert. activity is finishing");
				result.cancel();
				return true;
			}

			// Dismissing with back cancels the result rather than confirming it.
			new AlertDialog.Builder(activity).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			if (activity == null) {
				Log.w(TAG, "onJsConfirm. activity is null");
				result.cancel();
				return true;
			}

			if (activity.isFinishing()) {
				Log.w(TAG, "onJsConfirm. activity is finishing");
				result.cancel();
				return true;
			}

			// OK confirms; Cancel or dismissing with back cancels. The page script gets true only
			// from OK.
			new AlertDialog.Builder(activity).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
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
			return true;
		}

		// For Android 3.0+
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			Log.v(TAG, "openFileChooser For For Android 3.0+");
			CafeDialog.this.valueCallback = uploadMsg;
			fileUploader.openSelectImage();
		}

		// For Android < 3.0
		public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
			Log.v(TAG, "openFileChooser For Android < 3.0");
			CafeDialog.this.valueCallback = uploadMsg;
			fileUploader.openSelectImage();
		}

		//For Android 4.1
		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			Log.v(TAG, "openFileChooser For For Android 4.1+");
			CafeDialog.this.valueCallback = valueCallback;
			fileUploader.openSelectImage();
		}

		//For Android 5.0+
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			Log.v(TAG, "onShowFileChooser");
			// Returning true claims the request, so the stored callback must be answered later;
			// onActivityResult does this even when no data comes back.
			CafeDialog.this.valueCallbackForLollipop = filePathCallback;
			fileUploader.openSelectImage();
			return true;
		}
	};
}
