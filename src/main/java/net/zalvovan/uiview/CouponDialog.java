/*
 * Shows the coupon web pages in a dialog: onCreate finds the layout views, wires the buttons and
 * then loads couponUrl + couponUri. The WebViewClient shares isError and isMainUrl with the
 * dialog. onPageStarted clears isError, onReceivedError sets it, and onPageFinished reads it to
 * pick either the page or the error view, and records whether the coupon events page is showing.
 * shouldOverrideUrlLoading intercepts run-scheme links, reward URLs and coupon-input links. A
 * reward URL calls showViewListener and then loads the http(s) URL that follows "action=". The
 * on-screen back button and the hardware back key go back to the events page; on the events page
 * itself, the button opens the logs page and the back key closes the dialog.
 */
package net.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import net.zalvovan.util.DialogUtility;
import net.zalvovan.util.Utils;

/**
 * 쿠폰함 작업을 위해 생성한 다이얼로그
 */
class CouponDialog extends ZalvovanDialog {
	/** 넷마블 게임을 실행하기 위한 Scheme */
	public static final String RUN_URL					= "run://";
	public static final String GOOGLE_MARKET_BASE_URL	= "market://details?id=";	
	public static final String couponUri = "/coupon/events";
	/**
	 * startsWith is case-sensitive, so both spellings of the reward prefix are listed and
	 * isRewardUrl accepts either one.
	 */
	private final String REWARD_STRING_1 = "http://receiverewardok";
	private final String REWARD_STRING_2 = "http://receiveRewardOk";
	private final String couponLogsUri = "/coupon/logs";
	private final String ACTION_STRING = "action=";
	
	private final String TAG = "FreeChargeDialog";
	
	/**
	 * Base address: couponUri and couponLogsUri are appended to it, and its host is what
	 * isCouponPage compares against.
	 */
	private String couponUrl;
	private Activity activity;
	// 게임을 실행하기 위해 사용
	private String gameInfoUrl;
	/**
	 * Receives onRewarded when a reward URL is handled; it may be null, so each call site checks
	 * it first.
	 */
	private UiView.ShowViewListener showViewListener;
	
	private WebView webView;
	private ProgressBar progressBar;
	private Button backpressedButton;
	private Button closeButton;
	private TextView titleTextView;
	private View errorView;
	
	/**
	 * Set by onReceivedError and cleared by onPageStarted, so in onPageFinished it reflects only
	 * the load that just ended.
	 */
	private boolean isError = false;
	/**
	 * True only while the last finished page is exactly couponUrl + couponUri; it picks the
	 * back-button drawable and what both back actions do.
	 */
	private boolean isMainUrl = false;
	
	WebViewClient webViewClient = new WebViewClient() {
		
		/** WebView의 타이틀을 titleTextView에 설정하기 위해 onPageFinished() 에서 사용하는 함수 */
    	private void setTitle(WebView w) {
    		if(w == null) {
    			Log.w(TAG, "webView is null");
    			return;
    		}
    		
    		if(titleTextView == null) {
    			Log.w(TAG, "titleTextView is null");
    			return;
    		}
    		
    		String title = w.getTitle();
    		titleTextView.setText(title);
    	}
    	
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : " + url);
			// 타이틀 설정 후 진행바 숨기기
			setTitle(view);
			setProgressBar(View.GONE);

			// isError is set in onReceivedError and cleared in onPageStarted, so only a page whose
			// load failed shows the error view.
			if(isError) {
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.GONE);
			} else { 
				// An exact string match, so the events page with a query string or a trailing
				// slash does not count as the main page.
				if(url.equals(couponUrl + couponUri)) {
					isMainUrl = true;
				} else {
					isMainUrl = false;
				}
				setBackPressButtonDrawable(isMainUrl);
				
				webView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				titleTextView.setVisibility(View.VISIBLE);
			}
			
			super.onPageFinished(view, url);
		}

		/**
		 * onPageStarted
		 * 1. 진행바를 보여준다.
		 * 2. HONEYCOMB 미만에서 보상 URL인 경우 보상 리스너를 호출하고 action 이후의 URL을 로드한다.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			isError = false;
			
			
			setProgressBar(View.VISIBLE);
			
			
			/// 쿠폰에서 충전하기 
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isRewardUrl(url)) {
				Log.d(TAG, "showViewListener. onRewarded");
				if(showViewListener != null) {
					Log.d(TAG, "showViewListener. onRewarded");
					showViewListener.onRewarded();
				}

				int index = url.indexOf(ACTION_STRING);
				if(index > -1) {
					String actionUrl = url.substring(index + ACTION_STRING.length());
					Log.d("shouldOverrideUrlLoading - substring", actionUrl);
					// Only http and https targets are loaded; an action URL with any other scheme
					// is dropped without notice.
					if(isWebActionUrl(actionUrl)) {
						view.loadUrl(actionUrl);
					}
					
					return;
				}
	
			}
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w(TAG, "onReceivedError : " + couponUrl);
			// 페이지 로드가 끝나면 에러 화면을 보여주도록 표시한다.
			isError = true;

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * 게임 실행, 보상 처리, clipBoard 복사
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);
			// Starts as true, so every branch that returns early tells the WebView not to load the
			// original URL itself.
			boolean returnValue = true;
						
			if(url.contains(RUN_URL)){
				Log.d(TAG, "RUN WINDOW");
				final String packageName	 = url.substring(RUN_URL.length());
				DialogUtility.showRunorInstallGame(activity, gameInfoUrl, packageName, 0, null);
			/* 보상 URL에 포함된 action 이후의 URL을 처리 */	
			} else if(isRewardUrl(url) && isCouponPage(view.getUrl())) {
				Log.d(TAG, "showViewListener. onRewarded");
				if(showViewListener != null) {
					showViewListener.onRewarded();
				}

				int index = url.indexOf("action=");
				if(index > -1) {
					String actionUrl = url.substring(index + "action=".length());
					Log.d("shouldOverrideUrlLoading - substring", actionUrl);
					if(isWebActionUrl(actionUrl)) {
						view.loadUrl(actionUrl);
					}
					
					// Returns true whether or not the action URL was loaded, so the reward URL
					// itself is never loaded.
					return returnValue;
				}

				// A reward URL without "action=" is passed to the base implementation after the
				// listener has already been called.
				returnValue = super.shouldOverrideUrlLoading(view, url);
			} else if(url.contains("couponInput") || url.contains("couponinput")) {
				// clip board copy
				String clipData = Utils.getClipData(activity);
				// getClipData may return null; TextUtils.isEmpty below covers both null and "".
				Log.v("clipData", clipData);
				
				if(TextUtils.isEmpty(clipData)) {
					Log.w(TAG, "clipData is null or empty");
					return returnValue;
				}
				
				// 자바스크립트 문자열 리터럴 안에 들어가도록 escape 처리
				String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				String javaScript = "javascript:inputApply('" + escapedClipData + "')";
				// Runs the page's inputApply function with the clipboard text; the method still
				// returns true, so the couponInput URL is not loaded.
				view.loadUrl(javaScript);
				return returnValue;
			} else {
				returnValue = super.shouldOverrideUrlLoading(view, url);
			}
			
			return returnValue;
		}
		
	};
	
	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
			// Returning true below means this client owns the JsResult, so each path must call
			// confirm or cancel to let the page's script continue.
			if(activity == null) {
				Log.w(TAG, "onJsAlert. activity is null");
				result.cancel();
			} else {
				if(activity.isFinishing()) {
					Log.w(TAG, "onJsAlert. activity is finishing");
					// A finishing activity cannot host a new dialog, so the alert is cancelled
					// instead of shown.
					result.cancel();
				} else {
					// Dismissing the alert without pressing OK cancels the JsResult.
					new AlertDialog.Builder(activity)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				}
			}
			
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result)
		{
			if(activity == null) {
				Log.w(TAG, "onJsConfirm. activity is null");
				result.cancel();
			} else {
				if(activity.isFinishing()) {
					Log.w(TAG, "onJsConfirm. activity is finishing");
					result.cancel();
				} else {
					// OK confirms; the Cancel button and dismissing the dialog, for example with
					// the back key, both cancel.
					new AlertDialog.Builder(activity)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.confirm();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									result.cancel();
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
				}
				
			}
			
			return true;
		}
	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout id is looked up by name at runtime through Utils, not through a generated R
		// constant.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_coupon_view"));

		Log.d(TAG, "cookie : " + CookieManager.getInstance().getCookie(couponUrl));
		
		// initWebView runs last because the load it starts fires callbacks that use the progress
		// bar, buttons, title and error view found here.
		initProgressBar();
		// 뒤로갯기와 Close 버튼 초기화하기
		initBackPressedButton();
		initCloseButton();
		initTitleTextView();
		initErrorView();
		
		// WebView 초기화하기
		initWebView();
	}
	
	private boolean isRewardUrl(String url) {
		// A prefix match that returns false for null.
		return url != null && (url.startsWith(REWARD_STRING_1) || url.startsWith(REWARD_STRING_2));
	}
	
	private boolean isCouponPage(String pageUrl) {
		if(pageUrl == null || couponUrl == null) {
			return false;
		}
		// Hosts are compared case-insensitively; if either URL has no host, the result is false.
		String baseHost = Uri.parse(couponUrl).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}
	
	private boolean isWebActionUrl(String actionUrl) {
		// A string with no scheme parses to a null scheme, and equalsIgnoreCase(null) returns
		// false, so the method returns false.
		String scheme = Uri.parse(actionUrl).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_progressbar"));
		// A missing progress bar is tolerated because setProgressBar checks for null; the buttons
		// and WebView below throw instead.
		if(progressBar == null) {
			Log.w(TAG, "nm_coupon_view_progressbar is not found. nm_coupon_view.xml is modified?");
		}
	}
	
	private void setProgressBar(int visible) {
		if(progressBar == null) {
			Log.w(TAG, "progressBar is null");
			return;
		}
		
		progressBar.setVisibility(visible);
	}
	
	private void initBackPressedButton() {
		backpressedButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_backpressed"));
		if(backpressedButton == null) {
			throw new Error("nm_coupon_view_backpressed is not found. nm_coupon_view.xml is modified?");
		}
		backpressedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : backpressedButton");
				// On the events page the button opens the logs page. Elsewhere it reloads the
				// events page, but only when the WebView has back history.
				if(isMainUrl) {
					if(webView == null) {
						Log.e(TAG, "webView is null");
					} else {
						webView.loadUrl(couponUrl + couponLogsUri);
					}
				} else {
					if(webView != null && webView.canGoBack()) {
						webView.loadUrl(couponUrl + couponUri);
					}
				}
				
			}
		});
	}
	
	/**
	 * Switches the button background between the two named drawables according to whether the
	 * events page is showing.
	 */
	private void setBackPressButtonDrawable(boolean isMain) {
		if(backpressedButton == null) {
			Log.e(TAG, "backpressedButton is null");
			return;
		}
		
		int drawable = 0;
		if(isMain) {
			drawable = Utils.getDrawableId(activity.getApplicationContext(), "nm_coupon_uselist_drawable");
			backpressedButton.setBackgroundResource(drawable);
		} else {
			drawable = Utils.getDrawableId(activity.getApplicationContext(), "nm_coupon_back_button_drawable");
			backpressedButton.setBackgroundResource(drawable);
		}
		
	}
	
	private void initCloseButton() {
		closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_close"));
		if(closeButton == null) {
			throw new Error("nm_coupon_view_close is not found. nm_coupon_view.xml is modified?");
		}
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : closeButton");
				dismiss();
			}
		});
	}
	
	private void initTitleTextView() {
		titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_title"));
		if(titleTextView == null) {
			Log.w(TAG, "nm_coupon_view_title is not found. nm_coupon_view.xml is modified?");
		}
	}
	
	private void initErrorView() {
		errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_error_layout"));		
		if(errorView == null) {
			Log.w(TAG, "nm_coupon_view_error_layout is not found. nm_coupon_view.xml is modified?");
		} 
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_coupon_view_webview"));
		if(webView == null) {
			throw new Error("nm_coupon_view_backpressed is not found. nm_coupon_view.xml is modified?");
		}
		
		// 자바 스크립트를 사용할수 있게 한다.
		webView.getSettings().setJavaScriptEnabled(true);
		// flash를 사용할 수 있도록 한다.
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// Multiple-window support is off, so a link that asks for a new window opens in this one.
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		webView.loadUrl(couponUrl + couponUri);
		
	}
	
	/**
	 * activity must be non-null because onCreate and the init methods call
	 * activity.getApplicationContext().
	 */
	public CouponDialog(Activity activity, int theme, String url, String gameInfoUrl, UiView.ShowViewListener showViewListenr) {
		super(activity, theme);
		this.couponUrl		= url;
		this.gameInfoUrl	= gameInfoUrl;
		this.activity		= activity;
		this.showViewListener = showViewListenr;
		Log.d(TAG, "CouponDialog params\n" + 
					"url : " + url + "\n" +
					"gameInfoUrl : " + gameInfoUrl + "\n" +
					"activity : " + activity + "\n" +
					"showViewListener : " + showViewListenr);
	}
	
	@Override
	public void onBackPressed() {
		// Off the events page, the back key reloads that page; on it, the default dialog handling
		// runs. webView is assumed set, which onCreate ensures.
		if(!isMainUrl) {
			webView.loadUrl(couponUrl + couponUri);
		} else {
			super.onBackPressed();
		}
	}

}
