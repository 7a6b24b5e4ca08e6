package net.zalvovan.popup.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.UiView;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.DialogUtility;
import net.zalvovan.util.Utils;

/**
 * Layout views are looked up by resource name at runtime, so the layout must define every
 * marblepop_noticeview_* id used in onCreate.
 */
public class NoticeDialog extends ZalvovanDialog {
	
	private static final String TAG = NoticeDialog.class.getName(); 
	public static final String RUN_URL = "run://";
	private final String REWARD_STRING = "receiverewardok";
	private final String ACTION_STRING = "action=";
	
	private Activity activity;
	private String noticeUrl;
	private String gameUrl;
	private String title;
	private Button backButton;
	private Button mainBackButton;
	private WebView webView;
	private View errorView;
	private TextView titleTextView;
	private ProgressBar progressBar;
	private View headerView;
	/**
	 * Set by onReceivedError and reset before each navigation or goBack. onPageFinished reads it
	 * to choose between the web view and the error view.
	 */
	private boolean isError = false;
	private UiView.ShowViewListener showViewListener;
	
	/**
	 * Matches "http" or "https"; the optional s is greedy, so "https" is matched whole when
	 * present.
	 */
	private Pattern protocolPattern = Pattern.compile("https{0,1}");

	/**
	 * onOpened fires here, at construction, even before the dialog is shown or onCreate runs.
	 */
	public NoticeDialog(Activity context, int theme, String noticeUrl, String gameUrl, String title,
			UiView.ShowViewListener showViewListener) {
		super(context, theme);

		this.activity = context;
		this.noticeUrl = noticeUrl;
		this.gameUrl = gameUrl;
		this.title = title;
		this.showViewListener = showViewListener;
		
		if(this.showViewListener != null) {
			this.showViewListener.onOpened();
		}
		Log.d(TAG, "NoticePopUp opened");
	}
	
	// Restores a missing ':' after the last http/https scheme found in the url
	private String checkValidProtocol(String url) {
		String result = url;
		
		if(!TextUtils.isEmpty(result)) {
			Matcher m = protocolPattern.matcher(result);
			
			String group = null;
			while(m.find()) {
				group = m.group();
			}
			
			if(TextUtils.isEmpty(group)) {
				return result;
			}
			
			if(group.equals("http") && !(result.startsWith("http:"))) {
				result = result.replace("http", "http:");
			}
			else if(group.equals("https") && !(result.startsWith("https:"))) {
				result = result.replace("https", "https:");
			}
		}
		
		return result;
	}
	
	/**
	 * Parses the last path segment as a number. For example, ".../notice/42" gives 42. A trailing
	 * slash or a non-numeric tail such as "42?x=1" gives 0.
	 */
	private int getSeqFromUrl(String url) {
		int result = 0;
		
		if(!TextUtils.isEmpty(url)) {
			int st = url.lastIndexOf("/");
			String seqStr = "0";
			
			if(-1 != st && url.length() > st+1) {
				seqStr = url.substring(st+1);
			}
			
			try {
				result = Integer.parseInt(seqStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// The notice page itself closes the dialog even when history exists; any other page steps
		// back one entry instead.
		if (webView.canGoBack()) {
			if(webView.getUrl().equals(noticeUrl)) {

				Log.d(TAG, "NoticePopUp closed");
				if (showViewListener != null) {
					showViewListener.onClosed();
				}
				ZalvovanLog.closeNoticeView();
				//clean webview
				webView.loadUrl("about:blank");
				PopupImpl.getInstance().setIsCalledNotice(false);
				super.onBackPressed();
			}
			else {
				isError = false;
				webView.goBack();
			}
			
		} else {
			Log.d(TAG, "NoticePopUp closed");
			if (showViewListener != null) {
				showViewListener.onClosed();
			}
			ZalvovanLog.closeNoticeView();
			//clean webview
			webView.loadUrl("about:blank");			
			PopupImpl.getInstance().setIsCalledNotice(false);
			super.onBackPressed();
			
		}
	}

	/**
	 * Reloads the page so it lays out again for the new configuration.
	 */
	@Override
	public void onConfigurationChanged() {
		super.onConfigurationChanged();

		webView.reload();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware acceleration is requested on the window, which the WebView content uses.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		this.setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout",
				"marblepop_noticeview"));

		headerView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"marblepop_noticeview_header"));
		mainBackButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "marblepop_noticeview_main_close"));

		mainBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.loadUrl("about:blank");
				cancel();

				Log.d(TAG, "NoticePopUp closed");
				if (showViewListener != null) {
					showViewListener.onClosed();
				}
				ZalvovanLog.closeNoticeView();
				PopupImpl.getInstance().setIsCalledNotice(false);
			}
		});
		
		// In hidden-title mode only the floating close button shows; onPageFinished swaps it with
		// the header again when the user leaves the notice page.
		if(Configuration.IS_HIDDEN_NOTICE_TITLE_BAR) {
			headerView.setVisibility(View.GONE);
			mainBackButton.setVisibility(View.VISIBLE);
		}
		else {
			headerView.setVisibility(View.VISIBLE);
			mainBackButton.setVisibility(View.GONE);
		}
		
		titleTextView = (TextView) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "marblepop_noticeview_title"));

		if(!TextUtils.isEmpty(title)) {
			titleTextView.setText(title);
		}

		progressBar = (ProgressBar) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "marblepop_noticeview_progressbar"));

		errorView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"marblepop_noticeview_error_layout"));

		backButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "marblepop_noticeview_backpressed"));
		// Hidden at start; onPageFinished shows it only when off the notice page and the WebView
		// has history.
		backButton.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					isError = false;
					webView.goBack();
				}
			}
		});

		Button closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "marblepop_noticeview_close"));

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.loadUrl("about:blank");
				cancel();

				Log.d(TAG, "NoticePopUp closed");
				if (showViewListener != null) {
					showViewListener.onClosed();
				}
				ZalvovanLog.closeNoticeView();
				PopupImpl.getInstance().setIsCalledNotice(false);
			}
		});

		// webView is assigned only here, so onBackPressed and onConfigurationChanged depend on
		// onCreate having run first.
		webView = (WebView) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "marblepop_noticeview_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v(TAG, "onPageFinished : " + url);
				// The title argument shown at start is overwritten by each loaded page's own
				// title.
				String strTitle = view.getTitle();
				titleTextView.setText(strTitle);
				
				if(isError) {
					webView.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
				else {
					webView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
				}
				
				if(progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}
				
				// Exact string comparison: a notice URL with extra query text or a redirect counts
				// as a sub-page.
				if(url.equals(noticeUrl)) {
					backButton.setVisibility(View.INVISIBLE);
					
					if(Configuration.IS_HIDDEN_NOTICE_TITLE_BAR) {
						headerView.setVisibility(View.GONE);
						mainBackButton.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (webView.canGoBack()) {
						backButton.setVisibility(View.VISIBLE);
						
						if(Configuration.IS_HIDDEN_NOTICE_TITLE_BAR) {
							headerView.setVisibility(View.VISIBLE);
							mainBackButton.setVisibility(View.GONE);
						}
					}
					else {
						backButton.setVisibility(View.INVISIBLE);
						
						if(Configuration.IS_HIDDEN_NOTICE_TITLE_BAR) {
							headerView.setVisibility(View.GONE);
							mainBackButton.setVisibility(View.VISIBLE);
						}
					}
				}
				
				super.onPageFinished(view, url);
			}

			@Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
            {
				Log.v(TAG, "onReceivedError : " + description);
				isError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
            }
			
			// Branches are tested in order, so a URL containing "mobileNotice" never reaches the
			// reward or run handling. Returning true consumes the URL; falling through lets the
			// WebView load it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "shouldOverrideUrlLoading : " + url);
				isError = false;

				if (url.contains("mobileNotice")) {
					if(url.equals(noticeUrl)) {
						backButton.setVisibility(View.INVISIBLE);
						if(Configuration.IS_HIDDEN_NOTICE_TITLE_BAR) {
							headerView.setVisibility(View.GONE);
							mainBackButton.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Sub-pages of the notice report their trailing number as the clicked
						// notice sequence.
						int seq = getSeqFromUrl(url);
						//send act
						ZalvovanLog.clickNoticeView(seq);
					}
				}
				else if (url.toLowerCase().contains(REWARD_STRING)) {
					Log.d(TAG, "showViewListener. onRewarded");
					if (showViewListener != null) {
						showViewListener.onRewarded();
					}
					int idx = url.indexOf(ACTION_STRING);
					if (idx > -1) {
						String newUrl = url.substring(idx + ACTION_STRING.length());
						Log.d("shouldOverrideUrlLoading - substring", newUrl);
						view.loadUrl(newUrl);
						return true;
					}

				}
				else if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
					Log.d(TAG, "RUN WINDOW");
					
					int seq = getSeqFromUrl(url);
					
					// Takes everything after the marker's length, which assumes the marker begins
					// the URL; the lowercase match above allows any case.
					String gameCode = url.substring("http://[run]".length());
					DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, 0, null);
					
					//send act
					ZalvovanLog.clickNoticeView(seq);
					
					return true;
				}
				else if (url.contains(RUN_URL)) {
					Log.d(TAG, "RUN WINDOW");
					
					String splitUrl = url.split("\\?")[0];
					String gameCode = splitUrl.substring((RUN_URL).length());
					Uri uri = Uri.parse(url); 
					String packageName = null;
					try {
						packageName = uri.getQueryParameter("packageName");
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
					Log.v(TAG, "gameCode : " + gameCode); 
					Log.v(TAG, "packageName : " + packageName); 
					
					// Without a package name the game is resolved through the session's
					// gameInfoUrl; otherwise the package is launched or installed directly.
					if(TextUtils.isEmpty(packageName)) {
						String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
						DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
					}
					else {
						DialogUtility.showRunOrInstallGame(activity, packageName, 0);
					}

					//send act
					ZalvovanLog.clickShoutCut(gameCode);
					
					return true;
				}
				else if (url.toLowerCase().contains("market://details?id=".toLowerCase())) {
					Log.d(TAG, "INSTALL GAME");
					
					int seq = getSeqFromUrl(url);
					
					String newUrl = url;
					
					// A market link wrapped in the blank-link marker is unwrapped and its scheme
					// repaired before being opened externally.
					if(url.contains("http://[blankLink]")) {
						String linkUrl = url.substring("http://[blankLink]".length());
						newUrl = checkValidProtocol(linkUrl);
					}
					
					//send act
					ZalvovanLog.clickNoticeView(seq);
					
					try {
						// startActivity failures, such as no app handling the URI, are caught so
						// the dialog stays open.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
					Log.d(TAG, "NEW WINDOW");
					
					int seq = getSeqFromUrl(url);
					
					// Like the run marker, the substring assumes the blank-link marker is at the
					// start of the URL.
					String linkUrl = url.substring("http://[blankLink]".length());
					linkUrl = checkValidProtocol(linkUrl);
					
					//send act
					ZalvovanLog.clickNoticeView(seq);
					
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				else if(url.contains("couponInput") || url.contains("couponinput")) {
					String clipData = Utils.getClipData(activity);
					Log.v("clipData", clipData);
					
					if(!TextUtils.isEmpty(clipData)) {
						// JSONObject.quote turns the clipboard text into an escaped, quoted
						// JavaScript string literal passed to the page's inputApply function.
						view.loadUrl("javascript:inputApply(" + JSONObject.quote(clipData) + ")");
					}
					else {
						Log.w(TAG, "clipData is null or empty");
					}
					
					return true;
				}
				else {
					//send act
					ZalvovanLog.clickNoticeView(0);
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

		});

		// Below API 11, promotion cookies are written for noticeUrl before the first load so the
		// request carries them.
		if(Build.VERSION.SDK_INT < 11) {
			Map<String, String> cookiesMap = PopupImpl.getInstance().getCookieForPromotionView();
			CookieHelper.setCookies(activity.getApplicationContext(), noticeUrl, cookiesMap);
		}

		webView.loadUrl(noticeUrl);
		ZalvovanLog.showNoticeView();
	}

}
