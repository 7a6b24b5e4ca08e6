/*
 * Shows one fan-page URL in a dialog WebView with a title bar, a progress bar, back and close
 * buttons and an error view. onCreate finds the views and then initWebView loads fanPageUrl. The
 * WebViewClient uses isError in the same way the coupon dialog does: onPageStarted clears it,
 * onReceivedError sets it, and onPageFinished swaps the WebView for the error view. The back
 * button appears only off the fan page and only when history exists; it and the back key step back
 * through the WebView history. Tapping the error view reloads the page.
 */
package net.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import net.zalvovan.util.Utils;

/**
 * 팬페이지를 보여주기 위해 쓰여지는 다이얼로그
 */
class FanpageDialog extends ZalvovanDialog {
	private final String TAG = "FanpageDialog";
	
	/**
	 * Loaded first; onPageFinished also checks page URLs against it to decide whether to hide the
	 * back button.
	 */
	private String fanPageUrl;
	private Activity activity;
	
	private WebView webView;
	private ProgressBar progressBar;
	private Button backpressedButton;
	private Button closeButton;
	private TextView titleTextView;
	private View errorView;
	
	/**
	 * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it to choose
	 * between the page and the error view.
	 */
	private boolean isError = false;
	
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
			
			if(isError) {
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.GONE);
			} else {
				// A substring test, so any URL that contains fanPageUrl, such as fanPageUrl +
				// "?page=2", counts as the fan page and hides the button.
				if(url.contains(fanPageUrl)) {
					backpressedButton.setVisibility(View.GONE);
				} else {
					// Away from the fan page, the button is shown only when goBack has somewhere
					// to go.
					if(webView.canGoBack()) {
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

		/**
		 * onPageStarted
		 * 에러 상태를 초기화하고 진행바를 보여준다.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			// Clearing here means a failed earlier load does not mark a later successful one as
			// failed.
			isError = false;
			
			setProgressBar(View.VISIBLE);
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w(TAG, "onReceivedError : " + fanPageUrl);
			// 페이지 로드가 끝나면 에러 화면을 보여주도록 표시한다.
			isError = true;

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);
			// Nothing is intercepted; every URL gets the base WebViewClient behaviour.
			boolean returnValue = super.shouldOverrideUrlLoading(view, url);
			
			return returnValue;
		}
		
	};
	
	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
			// Returning true makes this client responsible for resolving the JsResult, so each
			// branch calls confirm or cancel.
			if(activity == null) {
				Log.w(TAG, "onJsAlert. activity is null");
				result.cancel();
			} else {
				if(activity.isFinishing()) {
					Log.w(TAG, "onJsAlert. activity is finishing");
					result.cancel();
				} else {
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
									// Dismissing the alert also confirms, so the script continues
									// just as if OK had been pressed.
									result.confirm();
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
					// OK confirms; Cancel and dismissing the dialog both cancel, so the page's
					// confirm() returns false.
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
		// The layout is looked up by name at runtime through Utils.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_fanpage_view"));

		Log.d(TAG, "cookie : " + CookieManager.getInstance().getCookie(fanPageUrl));
		
		// The views are found before initWebView because the load it starts fires callbacks that
		// use them.
		initProgressBar();
		// 뒤로갯기와 Close 버튼 초기화하기
		initBackPressedButton();
		initCloseButton();
		initTitleTextView();
		initErrorView();
		
		// WebView 초기화하기
		initWebView();
		
	}
	
	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_fanpage_view_progressbar"));
		if(progressBar == null) {
			Log.w(TAG, "nm_fanpage_view_progressbar is not found. nm_fanpage_view.xml is modified?");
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
		backpressedButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_fanpage_view_backpressed"));
		if(backpressedButton == null) {
			// The back and close buttons are required, and a missing one throws an Error; the
			// progress bar, title and error view only log a warning.
			throw new Error("nm_fanpage_view_backpressed is not found. nm_fanpage_view.xml is modified?");
		}
		backpressedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : backpressedButton");
				// Steps back one history entry; a tap does nothing when there is no history.
				if(webView != null && webView.canGoBack()) {
					webView.goBack();
				}
				
			}
		});
	}
	
	private void initCloseButton() {
		closeButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_fanpage_view_close"));
		if(closeButton == null) {
			throw new Error("nm_fanpage_view_close is not found. nm_fanpage_view.xml is modified?");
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
		titleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_fanpage_view_title"));
		if(titleTextView == null) {
			Log.w(TAG, "nm_fanpage_view_title is not found. nm_fanpage_view.xml is modified?");
		}
	}
	
	private void initErrorView() {
		errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_fanpage_view_error_layout"));		
		if(errorView == null) {
			Log.w(TAG, "nm_fanpage_view_error_layout is not found. nm_fanpage_view.xml is modified?");
		} else {
			// Tapping the error view reloads the page; the reload runs onPageStarted, which clears
			// isError.
			errorView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.v(TAG, "errorView click");
					if(webView != null) {
						webView.reload();
					}
				}
			});
		}
	}
	

	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_fanpage_view_webview"));
		if(webView == null) {
			throw new Error("nm_fanpage_view_webview is not found. nm_fanpage_view.xml is modified?");
		}
		
		// 자바 스크립트를 사용할수 있게 한다.
		webView.getSettings().setJavaScriptEnabled(true);
		// flash를 사용할 수 있도록 한다.
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// With multiple windows off, links that ask for a new window open in this WebView.
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		// The constructor's url is loaded as given, with nothing added to it.
		webView.loadUrl(fanPageUrl);
		
	}
	
	/**
	 * activity must be non-null because onCreate and the init methods call getApplicationContext
	 * on it.
	 */
	public FanpageDialog(Activity activity, int theme, String url) {
		super(activity, theme);
		this.fanPageUrl		= url;
		this.activity		= activity;
		Log.d(TAG, "FanpageDialog params\n\n" +
					"cafeUrl : " + url + "\n" +
					"activity : " + activity);

	}

	@Override
	public void onBackPressed() {
		// The back key walks the WebView history first and closes the dialog only when there is no
		// history left.
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
