/*
 * Shows a full-screen consent dialog with up to two web pages, one for terms of service and one
 * for personal data, each with its own agree toggle. Creating the dialog or changing its
 * configuration inflates an orientation-specific layout and rebuilds the views, listeners, timers
 * and web views through adjustLayout. Both web views share one WebViewClient that tells them apart
 * by view tag, shows a progress bar while a page loads and records when it has finished. A Timer
 * reloads each page every ten seconds until it finishes. Each toggle click runs checkAllAgree,
 * which records consent and dismisses the dialog once both toggles are selected; an empty URL
 * hides its section and counts it as already agreed.
 */
package net.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.Log;
import net.zalvovan.Session;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

class TermsOfServiceDialog extends ZalvovanDialog {
	private final String TAG = "TermsOfServiceDialog";
	/**
	 * Tags set on the two web views so the shared webViewClient can tell which page raised a
	 * callback.
	 */
	private final String TERMS_WEBVIEW_TAG = "TERMS_WEBVIEW_TAG";
	private final String PERSONAL_WEBVIEW_TAG = "PERSONAL_WEBVIEW_TAG";
	private Activity activity = null;
	private TextView titleTextView = null;
	private LinearLayout tosAgreeTotalLayout = null;
	private LinearLayout tosAgreeLayout = null;
	private LinearLayout termsAgreeLayout = null;
	private LinearLayout personalAgreeLayout = null;
	private ProgressBar termsProgressBar = null;
	private ProgressBar personalProgressBar = null;	
	private FrameLayout termsAgreeButtonLayout = null;
	private ImageView termsAgreeCheckImageView = null;
	private FrameLayout personalAgreeButtonLayout = null;
	private ImageView personalAgreecheckImageView = null;
	private TextView termsAgreeTextView = null;
	private TextView personalAgreeTextView = null;
	private String termsURL = null;
	private String personalURL = null;
	private WebView termsWebView = null;
	private WebView personalWebView = null;
	private Timer termsTimer = null;
	private Timer personalTimer = null;
    /**
     * Set by onPageFinished and read by the timer tasks to stop reloading.
     */
    private boolean finishTermsWebViewLoad = false;
    private boolean finishPersonalWebViewLoad = false;
    /**
     * Passed as the duration argument of Toast.makeText in checkAllAgree.
     */
    private final int TERMS_OF_SERVICE_TOAST_TIME = 3000;
    /**
     * Set to true only in checkAllAgree, and only when both toggles are selected.
     */
    public boolean isSelectedTermsOfService = false;
    public boolean isSelectedPersonal = false;
    
	/**
	 * Either URL may be null or empty, which hides that section and treats it as agreed.
	 */
	public TermsOfServiceDialog(Activity activity, String termsURL, String personalURL) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.termsURL = termsURL;
		this.personalURL = personalURL;

	}

	/**
	 * Runs from onCreate and onConfigurationChanged, so every view reference is looked up again in
	 * the newly inflated layout. setContentView must come first because every init step uses
	 * findViewById. initButtonLayout must run before initLayout, which marks the button layouts
	 * selected. The progress bars must exist before initWebView starts loading, since
	 * onPageStarted shows them.
	 */
	private void adjustLayout() {
		Context applicationContext = activity.getApplicationContext();
		int orientation = applicationContext.getResources().getConfiguration().orientation;		
						
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {			
			super.setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_portrait"));
		} else {
			super.setContentView(Utils.getResourceId(applicationContext, "layout", "nm_tos_landscape"));
		}
		
		// Cancels any timers left from a previous layout before new reload tasks are scheduled.
		initTimer();
		initTitleTextView();
		initButtonLayout();
		initButton();
		initLayout();
		initProgressBar();
		initWebView();
	}
	
	/**
	 * Called after every toggle click. A section hidden by initLayout is already selected, so with
	 * one URL empty a single click on the other toggle completes consent.
	 */
	private void checkAllAgree() {
		if (termsAgreeButtonLayout.isSelected() == true && personalAgreeButtonLayout.isSelected() == true) {
			isSelectedTermsOfService = true;
			isSelectedPersonal = true;

			UiViewImpl uiViewImpl = UiViewImpl.getInstance();
			SessionImpl sessionImpl = SessionImpl.getInstance();
			// Stores that the dialog was shown for the current player ID, using the shared
			// UiViewImpl and SessionImpl singletons.
			uiViewImpl.saveShowedTermsOfServiceView(sessionImpl.getPlayerID());
						
			// Only for country code KR, a Korean-language toast names the app label and today's
			// date.
			if (Session.getInstance().getCountryCode().equals("KR") == true) {
				ApplicationInfo app = activity.getApplicationInfo();			
			    int stringID = app.labelRes;
			    String appName = activity.getString(stringID);
			    String message = "[ " + appName + " ] " + this.getCurrentTime() + " 푸시 알림 수신 동의가 처리되었습니다.";
			    
				Toast.makeText(activity, message, TERMS_OF_SERVICE_TOAST_TIME).show();
			}
			
			dismiss();
		}
	}
	
	private String getCurrentTime() {
		long time = System.currentTimeMillis(); 
		Date date = new Date(time);
		// A four-digit year, then two-digit month and day, each separated by a dot and a space.
		SimpleDateFormat format = new SimpleDateFormat("yyyy. MM. dd");

		return format.format(date);
	}
	
	private void initButton() {
		termsAgreeCheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_imageview"));
		personalAgreecheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_imageview"));
		termsAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_textview"));
		// Both toggles get the same accept label.
		int termsOfServiceSub = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_accept");
		String termsOfServiceSubString = activity.getApplicationContext().getResources().getString(termsOfServiceSub);		
		termsAgreeTextView.setText(termsOfServiceSubString);
		personalAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview"));
		personalAgreeTextView.setText(termsOfServiceSubString);
	}
	
	/**
	 * Each click flips the layout's selected state and swaps the check image between the plain and
	 * pressed drawables. The selected state is the only record of agreement that checkAllAgree
	 * reads.
	 */
	private void initButtonLayout() {
		termsAgreeButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_button_layout"));
		personalAgreeButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_button_layout"));
		
		termsAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.v(TAG,"termsAgreeButtonLayout click");
				if (termsAgreeButtonLayout.isSelected() == true) {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					termsAgreeCheckImageView.setBackgroundResource(id);
					termsAgreeButtonLayout.setSelected(false);
				} else {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					termsAgreeCheckImageView.setBackgroundResource(id);
					termsAgreeButtonLayout.setSelected(true);					
				}
				checkAllAgree();
			}
		});
		
		personalAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (personalAgreeButtonLayout.isSelected() == true) {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					personalAgreecheckImageView.setBackgroundResource(id);
					personalAgreeButtonLayout.setSelected(false);
				} else {
					int id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					personalAgreecheckImageView.setBackgroundResource(id);
					personalAgreeButtonLayout.setSelected(true);					
				}
				checkAllAgree();
			}
		});
	}
	
	/**
	 * For an empty URL the section is hidden and its button preselected. Its timer is kept null so
	 * initWebView schedules no reload for it.
	 */
	private void initLayout() {
		tosAgreeTotalLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
		tosAgreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_layout"));
		termsAgreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_layout"));
		personalAgreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_layout"));

		if (TextUtils.isEmpty(termsURL) == true) {
			termsAgreeLayout.setVisibility(View.GONE); 
			termsAgreeButtonLayout.setSelected(true);
			termsTimer = null;
		}
	
		if (TextUtils.isEmpty(personalURL) == true) {
			personalAgreeLayout.setVisibility(View.GONE);
			personalAgreeButtonLayout.setSelected(true);
			personalTimer = null;
		}
		
		// With only one section left, the surrounding layout gets 250 px padding. In portrait that
		// padding is top and bottom; in landscape it is left and right.
		if (TextUtils.isEmpty(termsURL) == true || TextUtils.isEmpty(personalURL) == true) {
			tosAgreeLayout.setWeightSum(1);
			tosAgreeLayout.setGravity(Gravity.NO_GRAVITY);
			Context context = activity.getApplicationContext();
			int gravityType = context.getResources().getConfiguration().orientation;
			if (gravityType == Configuration.ORIENTATION_PORTRAIT) {
				tosAgreeTotalLayout.setPadding(0, 250, 0, 250);
			} else {
				tosAgreeTotalLayout.setPadding(250, 0, 250, 0);
			}
		}
	}
	
	/**
	 * Missing progress bars are only logged; setTermsProgressBar and setPersonalProgressBar check
	 * for null before use.
	 */
	private void initProgressBar() {
		termsProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_progressbar"));
		if (termsProgressBar == null) {
			Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}

		personalProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_progressbar"));
		if (personalProgressBar == null) {
			Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}
	}
	
	private void initTimer() {
		if (termsTimer != null) {
			termsTimer.cancel();
		}
		if (personalTimer != null) {
			personalTimer.cancel();
		}
		// A timer is created only for a non-empty URL; initWebView schedules reloads only on a
		// non-null timer.
		if (TextUtils.isEmpty(termsURL) == false) {
			termsTimer = new Timer();
		}
		
		if (TextUtils.isEmpty(personalURL) == false) {
			personalTimer = new Timer();
		}
	}
	
	private void initTitleTextView() {
		titleTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));
		// A missing title is only logged, unlike a missing web view, which throws in initWebView.
		if(titleTextView == null) {
			Log.w(TAG, "nm_termsOfService_view_title is not found. nm_tos_view.xml is modified?");
		} else {
			int titleStringID = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_title");
			String title = activity.getApplicationContext().getResources().getString(titleStringID);
			titleTextView.setText(title);
		}	
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		termsWebView = (WebView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_webview"));
		if (termsWebView == null) {
			throw new Error("nm_tos_terms_webview is not found. nm_tos.xml is modified?");
		}
	
		termsWebView.getSettings().setJavaScriptEnabled(true);
		termsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		termsWebView.getSettings().setSupportMultipleWindows(false);
		termsWebView.setTag(TERMS_WEBVIEW_TAG);

		termsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		termsWebView.setWebViewClient(webViewClient);
		termsWebView.setWebChromeClient(webChromeClient);
		// Loads even when termsURL is empty; the section is then hidden by initLayout.
		termsWebView.loadUrl(termsURL);
		
		// reload every 10 seconds until the page has finished loading
		if(termsTimer != null) {
			// The task runs on the Timer's thread, so the reload is posted to the UI thread
			// through runOnUiThread.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if(finishTermsWebViewLoad == false) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								termsWebView.loadUrl(termsURL);
							}
						});
					} else {
						// Once the page has finished, the next tick cancels the timer. For
						// example, a page that finishes at 13 s stops the timer at the 20 s tick.
						if(termsTimer != null) {
							termsTimer.cancel();
							termsTimer = null;
						}
					}
				}
			};
	
			// The first reload runs 10 s after scheduling, then every 10 s.
			termsTimer.schedule(timerTask, 10000, 10000);
		}
		
		personalWebView = (WebView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_webview"));
		if (personalWebView == null) {
			throw new Error("nm_tos_personal_webview is not found. nm_tos.xml is modified?");
		}
		
		personalWebView.getSettings().setJavaScriptEnabled(true);
		personalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		personalWebView.getSettings().setSupportMultipleWindows(false);
		personalWebView.setTag(PERSONAL_WEBVIEW_TAG);

		personalWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		personalWebView.setWebViewClient(webViewClient);
		personalWebView.setWebChromeClient(webChromeClient);
		personalWebView.loadUrl(personalURL);
		
		if(personalTimer != null) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if(finishPersonalWebViewLoad == false) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								personalWebView.loadUrl(personalURL);
							}
						});
					} else {
						if(personalTimer != null) {
							personalTimer.cancel();
							personalTimer = null;
						}
					}
				}
			};
	
			personalTimer.schedule(timerTask, 10000, 10000);
		}
	}
	
	/**
	 * Shared by both web views. Any view whose tag is not the terms tag is handled as the personal
	 * view.
	 */
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			if(view.getTag().equals(TERMS_WEBVIEW_TAG) == true) {
				setTermsProgressBar(View.GONE);
				finishTermsWebViewLoad = true;
			} else {
				setPersonalProgressBar(View.GONE);
				finishPersonalWebViewLoad = true;
			}
			
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(view.getTag().equals(TERMS_WEBVIEW_TAG) == true) {
				setTermsProgressBar(View.VISIBLE);
			} else {
				setPersonalProgressBar(View.VISIBLE);
			}
			
			super.onPageStarted(view, url, favicon);
		}
	}; 
	
	WebChromeClient webChromeClient = new WebChromeClient() {			
	};
	
	private void setPersonalProgressBar(int value) {
		if(personalProgressBar == null) {
			Log.w(TAG, "personalProgressBar is null");
		} else {
			personalProgressBar.setVisibility(value);
		}
	}
	
	private void setTermsProgressBar(int value) {
		if(termsProgressBar == null) {
			Log.w(TAG, "termsProgressBar is null");
		} else {
			termsProgressBar.setVisibility(value);
		}
	}
		
	/**
	 * Rebuilds the whole dialog so the layout matching the new orientation is used.
	 */
	@Override
	public void onConfigurationChanged() {
		super.onConfigurationChanged();
		adjustLayout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adjustLayout();
	}
}
