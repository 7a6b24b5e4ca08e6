/*
 * Static entry points that open screens such as the cafe, coupon, customer support, notice,
 * promotion, quick menu, reward, terms and exit views, together with the option, data and listener
 * types they use. The show methods read the current activity from SessionImpl. Most report failure
 * at once through the caller's listener when it is missing, and some also do so when the game
 * token is empty. They then wrap the listener in a per-view adapter bound to that activity and
 * hand it to UiViewImpl, PopupImpl or CustomerSupportImpl. The two exit paths use the current
 * activity's class name and a running-window count to decide whether to end the process, and the
 * shared static flag isExitViewProcessKill gates that decision for both.
 */
package net.zalvovan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.customersupport.impl.CustomerSupportImpl;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.popup.impl.PopupImpl;
import net.zalvovan.uiview.UiViewImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class UiView {
	/**
	 * Package-private so the listener adapters in this package use the same log tag; it is the
	 * fully qualified class name.
	 */
	final static String TAG = UiView.class.getName();
	public static final String CURRENT_WINDOW_URL = "http://[selfLink]";
	public static final String USER_ID_URL = "http://[userIdLink]";
	/**
	 * Public and mutable, and read only when an exit button is clicked, so a change made after an
	 * exit view is shown still affects what that view does on close.
	 */
	public static boolean isExitViewProcessKill = true;

	/**
	 * Layout and entry switches passed to UiViewImpl.showQuickMenuView. Size, position and IDs are
	 * fixed at construction, while the five enable flags also have setters.
	 */
	public static class QuickMenuOptions{
		private QuickMenutype menuType;
		private int width;
		private int height;
		private int positionXPercent;
		private int positionYPercent;
		private String cafeID;
		private String facebookFanPageUrl;
		private String facebookFanPageID;
		private boolean enableNoticeView;
		private boolean enableCafeView;
		private boolean enableMoreGamesView;
		private boolean enableFanPageView;
		private boolean enableCustomerSupportView;

		/**
		 * Cafe and fan page IDs are null, and the cafe and fan page entries start disabled to
		 * match. Notice, more games and customer support start enabled.
		 */
		public QuickMenuOptions(QuickMenutype menuType, int width, int height,
				int positionXPercent, int positionYPercent) {
			this(menuType, width, height, positionXPercent, positionYPercent, 
					null, null, null, true, false, true, false, true);
		}
		
		/**
		 * Same as the full constructor with all five entries switched on, so supplying the cafe
		 * and fan page IDs also enables their entries.
		 */
		public QuickMenuOptions(QuickMenutype menuType, int width, int height,
				int positionXPercent, int positionYPercent, String cafeID, String facebookFanPageUrl, String facebookFanPageID) {
			this(menuType, width, height, positionXPercent, positionYPercent, 
					cafeID, facebookFanPageUrl, facebookFanPageID, true, true, true, true, true);
		}
		
		/**
		 * Every value is stored as given, without null checks or clamping; a positionXPercent of
		 * 150 is kept as 150.
		 */
		public QuickMenuOptions(QuickMenutype menuType, int width, int height,
				int positionXPercent, int positionYPercent, String cafeID,
				String facebookFanPageUrl, String facebookFanPageID,
				boolean enableNoticeView, boolean enableCafeView,
				boolean enableMoreGamesView, boolean enableFanPageView,
				boolean enableCustomerSupportView) {
			this.menuType = menuType;
			this.width = width;
			this.height = height;
			this.positionXPercent = positionXPercent;
			this.positionYPercent = positionYPercent;
			this.cafeID = cafeID;
			this.facebookFanPageUrl = facebookFanPageUrl;
			this.facebookFanPageID = facebookFanPageID;
			this.enableNoticeView = enableNoticeView;
			this.enableCafeView = enableCafeView;
			this.enableMoreGamesView = enableMoreGamesView;
			this.enableFanPageView = enableFanPageView;
			this.enableCustomerSupportView = enableCustomerSupportView;
		}

		public String getCafeID() {
			return cafeID;
		}

		public String getFacebookFanPageID() {
			return facebookFanPageID;
		}

		public String getFacebookFanPageUrl() {
			return facebookFanPageUrl;
		}

		public int getHeight() {
			return height;
		}

		public QuickMenutype getMenuType() {
			return menuType;
		}

		public int getPositionXPercent() {
			return positionXPercent;
		}

		public int getPositionYPercent() {
			return positionYPercent;
		}

		public int getWidth() {
			return width;
		}

		public boolean isEnableCafeView() {
			return enableCafeView;
		}

		public boolean isEnableCustomerSupportView() {
			return enableCustomerSupportView;
		}

		public boolean isEnableFanPageView() {
			return enableFanPageView;
		}

		public boolean isEnableMoreGamesView() {
			return enableMoreGamesView;
		}

		public boolean isEnableNoticeView() {
			return enableNoticeView;
		}

		public void setEnableCafeView(boolean enableCafeView) {
			this.enableCafeView = enableCafeView;
		}

		public void setEnableCustomerSupportView(boolean enableCustomerSupportView) {
			this.enableCustomerSupportView = enableCustomerSupportView;
		}

		public void setEnableFanPageView(boolean enableFanPageView) {
			this.enableFanPageView = enableFanPageView;
		}

		public void setEnableMoreGamesView(boolean enableMoreGamesView) {
			this.enableMoreGamesView = enableMoreGamesView;
		}

		public void setEnableNoticeView(boolean enableNoticeView) {
			this.enableNoticeView = enableNoticeView;
		}
		
	}

	/**
	 * One reward entry; toJsonObject emits the four fields under the keys rewardCode, gameName,
	 * rewardDescription and itemImageUrl.
	 */
	public static class RewardViewData {
		private String rewardCode;
		private String gameName;
		private String rewardDescription;
		private String itemImageUrl;

		/**
		 * Starts every field as an empty string rather than null, so toJsonObject emits all four
		 * keys until setters replace them.
		 */
		public RewardViewData() {
			rewardCode = new String();
			gameName = new String();
			rewardDescription = new String();
			itemImageUrl = new String();
		}
		
		/**
		 * Values are kept as passed. A null field is left out of toJsonObject, because
		 * JSONObject.put with a null value removes that key.
		 */
		public RewardViewData(String rewardCode, String gameName,
				String rewardDescription, String itemImageUrl) {
			super();
			this.rewardCode = rewardCode;
			this.gameName = gameName;
			this.rewardDescription = rewardDescription;
			this.itemImageUrl = itemImageUrl;
		}
		
		public String getGameName() {
			return gameName;
		}
	
		public String getItemImageUrl() {
			return itemImageUrl;
		}
	
		public String getRewardCode() {
			return rewardCode;
		}
	
		public String getRewardDescription() {
			return rewardDescription;
		}
	
		public void setGameName(String gameName) {
			this.gameName = gameName;
		}
	
		public void setItemImageUrl(String itemImageUrl) {
			this.itemImageUrl = itemImageUrl;
		}

		public void setRewardCode(String reward_code) {
			this.rewardCode = reward_code;
		}
	
		public void setRewardDescription(String rewardDescription) {
			this.rewardDescription = rewardDescription;
		}
		
		/**
		 * Builds a new object on each call. If a put throws, the stack trace is printed and the
		 * object is returned with only the keys added before the failure.
		 */
		public JSONObject toJsonObject() {
			JSONObject jsonObject = new JSONObject();
			
			try {
				jsonObject.put("rewardCode", rewardCode);
				jsonObject.put("gameName", gameName);
				jsonObject.put("rewardDescription", rewardDescription);
				jsonObject.put("itemImageUrl", itemImageUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
	    }

		@Override
		public String toString() {
			// Output has the form RewardViewData{rewardCode=..., gameName=...,
			// rewardDescription=..., itemImageUrl=...}, and null fields print as "null".
			StringBuffer buf = new StringBuffer();
			
			buf.append("RewardViewData{rewardCode=").append(rewardCode).append(", gameName=").append(gameName)
					.append(", rewardDescription=").append(rewardDescription).append(", itemImageUrl=")
					.append(itemImageUrl).append("}");
			return buf.toString();
		}
		
	}
	
	public interface CloseGameListener {
		/**
		 * Listener for when the exit view is closed 
		 * @see UiView.showExitView(String gameLinkUrl, CloseGameListener listener)  
		 */
		void onGameClosed();
	}
	
	public interface RequestRewardViewDataListener {
		/**
		 * Listener for when reward informations requested
		 * @see UiView.reqeustRewardViewData(List<String> rewardCodeList, RequestRewardViewDataListener listener)  
		 */
		void onReceived(Result result, List<RewardViewData> rewardViewDataList);
	}

	/**
	 * Callers implement this; the per-view adapters such as CafeListener receive the events first
	 * and re-post each one to the caller on the UI thread.
	 */
	public interface ShowViewListener {
		/**
		 * Listener called when the view is opened
		 * */
		void onOpened();
		/**
		 * Listener called when the view is closed
		 * */
		void onClosed();
		/**
		 * Listener called when failed
		 * */
		void onFailed();
		/**
		 * Listener called when the user have rewarded 
		 * */
		void onRewarded();
	}

	/**
	 * showNoticeView accepts only these two notice locations and reports onFailed for any other
	 * value.
	 */
	public static final int LOC_NOTICE_INTRO = 1;
	public static final int LOC_NOTICE_INGAME = 2;
	/**
	 * showPromotionView checks only that the location is at least 1, so a value above
	 * LOC_PROMOTION_ETC, such as 4, is still passed on.
	 */
	public static final int LOC_PROMOTION_MAIN = 1;
	public static final int LOC_PROMOTION_EVENT = 2;
	public static final int LOC_PROMOTION_ETC = 3;

	/**
	 * Each page pairs a number from 0 to 4, in declaration order, with the page name string;
	 * showCustomerSupportView uses Home when given null.
	 */
	public static enum CustomerSupportPage {
		/**
		 * Go to Home page of customer center
		 */
		Home(0, "home"),
		
		/**
		 * Go to {@code FAQ} link page of customer center
		 */
		FAQ(1, "faq"),
		
		/**
		 * Go to {@code Inquiry} link page of customer center
		 */
		Inquiry(2, "consult"),
		
		/**
		 * Go to {@code Guide} link page of customer center
		 */
		Guide(3, "guide"),

		/**
		 * Go to {@code InquiryHistory} link page of customer center
		 */
		InquiryHistory(4, "myList");
		
		private int value;
		private String pageName;

		CustomerSupportPage(int value, String pageName)  {
			this.value = value;
			this.pageName = pageName;
		}

		public String getPageName() {
			return pageName;
		}
		
		public int getValue() {
			return value;
		}
		
	}
	
	/**
	 * Each direction pairs a number from 0 to 3 with a type name string, both exposed only through
	 * getters here.
	 */
	public enum QuickMenutype{
		 TOP_TO_BOTTOM(0, "TopToBottom")
		,RIGHT_TO_LEFT(1, "RightToLeft")
		,BOTTOM_TO_TOP(2, "BottomToTop")
		,LEFT_TO_RIGHT(3, "LeftToRight");
		
		private int value;
		private String typeName;

		QuickMenutype(int value, String typeName)  {
			this.value = value;
			this.typeName = typeName;
		}

		public String getTypeName() {
			return typeName;
		}
		
		public int getValue() {
			return value;
		}
	};
	
    /**
     * To show the Cafe View
     * @param cafeID cafe ID for the game
     * @param listener Listener for receiving view operation results
     * @see net.zalvovan.UiView.showNoticeView(int location, ShowViewListener listener) 
     */    
    public static void showCafeView(String cafeID, final ShowViewListener listener) {
        // Parameters are logged before any check, so calls that go on to fail are still logged
        // with their inputs.
        String fmt = "Parameters\ncafeID : " + cafeID + ", listener : " + listener;
        Log.APICalled("void UiView.showCafeView()", fmt);
        Log.d(TAG, fmt);
        
        SessionImpl session = SessionImpl.getInstance(); 

        final Activity activity = session.getActivity();
        // This check comes before the token check. With no activity there is no UI thread to post
        // to, so onFailed runs directly on the calling thread.
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showCafeView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
		}
        
        else if (TextUtils.isEmpty(session.getGameToken())) {
        	Log.e(TAG, "Not authenticated");
    		Log.d(TAG, "showCafeView_callback onFailed");
            fmt = "Not authenticated";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showCafeView()", fmt);
            
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onFailed();						
					}
				});
			}
			return;
        }

        // Binding the adapter to the activity makes every later event from UiViewImpl reach the
        // caller on the UI thread.
        CafeListener cafeListener = new CafeListener(listener, activity);
        UiViewImpl.getInstance().showCafe(activity, cafeID, cafeListener);
    }
    
    /**
     * To show the Coupon Input View
     * @param listener Listener for receiving view operation results
     */
    public static void showCouponView(final ShowViewListener listener) {
        String fmt = "Parameters\nlistener : " + listener;
        Log.APICalled("void UiView.showCouponView()", fmt);
        Log.d(TAG, fmt);

        SessionImpl session = SessionImpl.getInstance(); 
        
        final Activity activity = session.getActivity(); 
        // Same two-step gate as showCafeView: a missing activity fails synchronously, and an empty
        // game token fails through runOnUiThread.
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		Log.d(TAG, "showCouponView_callback onFailed");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showCouponView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
       	}
        
        else if (TextUtils.isEmpty(session.getGameToken())) {
        	Log.e(TAG, "Not authenticated");
    		Log.d(TAG, "showCouponView_callback onFailed");
            fmt = "Not authenticated";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showCouponView()", fmt);

			if (listener != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onFailed();						
					}
				});
			}
			return;
        }
        
    	// The coupon view needs both a session activity and a game token before the adapter is
    	// built.
    	CouponListener couponListener = new CouponListener(listener, activity);
    	UiViewImpl.getInstance().showCoupon(activity, couponListener);
   	}
    
    /**
     * To show the Customer Consultation View
     * @param page select view of Consulting page
     * @param listener Listener for receiving view operation results
     * @see net.zalvovan.UiView.showNoticeView(int location, ShowViewListener listener) 
     */
    public static void showCustomerSupportView(CustomerSupportPage page, ShowViewListener listener) {
        String fmt = "Parameters\npage : " + page + "\nlistener : " + listener;
        Log.APICalled("void UiView.showCustomerSupportView()", fmt);
        Log.d(TAG, fmt);
        
        // Unlike the cafe, coupon and review views, this method does not require a game token.
        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		Log.d(TAG, "showCustomerSupportView_callback onFailed");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showCustomerSupportView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        // A null page falls back to Home instead of failing, so showCustomerSupportView(null, l)
        // opens the Home page.
        if (page == null) {
        	Log.w(TAG, "page is null. set Home");
     		page = CustomerSupportPage.Home;
        }
        
        CustomerSupportListener csupportListener = new CustomerSupportListener(listener, activity);
        CustomerSupportImpl.getInstance().showConsult(activity, page, csupportListener);
    }
    
    /**
     * To show the Exit View
     * @param gameLinkUrl URL to go to
     */
    public static void showExitView(String gameLinkUrl) {
        String fmt = "Parameters\ngameLinkUrl : " + gameLinkUrl ;
        Log.APICalled("void UiView.showExitView()", fmt);
        Log.d(TAG, fmt);
    	
        Activity activity = SessionImpl.getInstance().getActivity();

    	// This overload has no listener, so a missing activity just returns and nothing is
    	// reported.
    	if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		return;
        }

    	// ExitListener handles the exit click on its own. It finishes the activity, may end the
    	// process, and finally calls System.exit.
    	PopupImpl.getInstance().showExit(gameLinkUrl, new ExitListener(activity));
   	}
    
	/**
	 * Click handler for the listener-less exit view. It holds the session activity from show time
	 * and uses that activity's class name to choose how to end the app.
	 */
	static class ExitListener implements View.OnClickListener {
		private Activity activity;
		public ExitListener(final Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The activity is finished first, before any of the process checks below.
			activity.finish();
			// The process-ending checks run only on API 8 or later and only while
			// isExitViewProcessKill is true; every path still reaches System.exit(0) at the end.
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				if (isExitViewProcessKill) {
					// windowCount stays 0 unless the payment gate branch or the empty-name branch
					// sets it, and only a value of 1 forces the kill below.
					int windowCount = 0;
					String a = activity.getClass().getName();
					if (!TextUtils.isEmpty(a)) {
						Log.v(TAG, "onClick. current activity : " + a);
						
						boolean isZalvovanActivity = false;
						// Popup classes count as library activities. Among them, payment gate
						// class names ask the running-history singleton how many windows are open.
						if (a.contains("net.zalvovan.popup")) {
							isZalvovanActivity = true;
							Log.d(TAG, "onClick. current activity is Popup");
							
						    if (a.contains("net.zalvovan.core.paymentgate.PaymentGate")) {
					    		if (a.contains("PaymentGate.SiteCode")) {
				    				// Keeps only the text before the last occurrence of the
				    				// payment gate class name and looks up the window count for
				    				// that prefix.
				    				String aAfter = a.substring(0, a.lastIndexOf("net.zalvovan.core.paymentgate.PaymentGate"));
				    				Log.d(TAG, "onClick. a after : " + aAfter);
				    		        windowCount = ZalvovanRunningHistory.getInstance().getCountPscodeWindow(aAfter);
					    		}
					    		else if (a.contains("PaymentGate.webat")) {
					    			// The webat variant looks up the full class name instead of a
					    			// prefix.
					    			windowCount = ZalvovanRunningHistory.getInstance().getCountPscodeWindow(a);
					    		}
						    }
						}
						else {
							// Falls back to "net.zalvovan" when the class name has no dot, so a
							// bare name counts as an SDK activity.
							String packageName = "net.zalvovan";
							// The package is the class name up to its last dot. For example,
							// com.example.game.MainActivity gives com.example.game, which lacks
							// the library prefix and leaves isZalvovanActivity false.
							int lastIndexOfDot = a.lastIndexOf(".");
							if (lastIndexOfDot != -1) {
								packageName = a.substring(0, lastIndexOfDot);
							}
							Log.v(TAG, "onClick. package name of current activity : " + packageName);
							// indexOf returning 0 means a prefix match. A package starting with
							// net.zalvovan counts as a library activity, while one that only
							// contains it further in does not.
							if (TextUtils.indexOf(packageName, "net.zalvovan") == 0) {
								isZalvovanActivity = true;
							}
						}
			            // Above API 8, killProcess runs when exactly one window is counted or when
			            // the activity is the game's own. A library activity with windowCount 0
			            // relies on System.exit below.
			            if (android.os.Build.VERSION.SDK_INT > 8) {
							Log.d(TAG, "onClick. Honeycomb Level MR1(8) > " + android.os.Build.VERSION.SDK_INT);
				        	Log.d(TAG, "onClick. windowCount : " + windowCount);
			            	Log.d(TAG, "onClick. isZalvovanActivity : " + isZalvovanActivity);
							if (windowCount == 1 || !isZalvovanActivity) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}
						else {	// Level 8.
							// checkProcess starts true and changes only for library activities, by
							// comparing the activity's declared process name with the
							// application's. It stays true if the lookup throws
							// NameNotFoundException.
							boolean checkProcess = true;
							PackageManager packageManager = activity.getPackageManager();
							if (isZalvovanActivity && packageManager != null) {
								Log.d(TAG, "onClick. a : " + a);
								try {
									Log.d(TAG, "onClick. ComponentName : " + packageManager.getActivityInfo(new ComponentName(activity, a), 0).processName);
									if (packageManager.getActivityInfo(new ComponentName(activity, a), 0).processName
											.equals(activity.getApplicationInfo().processName)) {
										checkProcess = true;
									}
									else {
										checkProcess = false;
									}
								} catch (NameNotFoundException e) {
									Log.e(TAG, "onClick. exception occured : " + e.getMessage());
								}
							}
							Log.d(TAG, "onClick. windowCount : " + windowCount);
							Log.d(TAG, "onClick. isZalvovanActivity : " + isZalvovanActivity);
							// On API 8, restartPackage on the app's package replaces killProcess.
							// When isZalvovanActivity is false, checkProcess is still true, so the
							// second clause depends only on isZalvovanActivity.
							if (windowCount == 1
									|| (!isZalvovanActivity && checkProcess == true)) {
								ActivityManager activityManager = (ActivityManager)activity.getSystemService(activity.ACTIVITY_SERVICE);
								activityManager.restartPackage(activity.getPackageName());
							}
						}
					}
					else {
						// With no class name, an empty running history counts as one window (1)
						// and anything else as -1, so only the empty case kills the process.
						windowCount = ZalvovanRunningHistory.getInstance().isEmpty()?1:-1;
						Log.v(TAG, "onClick. current activity is null");
						Log.d(TAG, "onClick. windowCount : " + windowCount);
						if (windowCount == 1) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
					
				}
			}
			
			// Reached on every click whatever the branches above decided, including below API 8
			// and when isExitViewProcessKill is false.
			System.exit(0);
		}
		
	};
	
    /**
     * To show the Exit View
     * @param listener Listener to notify when closed
     * @param gameLinkUrl URL to go to
     */
    public static void showExitView(String gameLinkUrl, final CloseGameListener listener) {
        String fmt = "Parameters\ngameLinkUrl : " + gameLinkUrl + ", listener : " + listener;
        Log.APICalled("void UiView.showExitView()", fmt);
        Log.d(TAG, fmt);
    	
        // Final because the default close callback below captures it for finish and for the
        // class-name checks.
        final Activity activity = SessionImpl.getInstance().getActivity();
    	// Returns silently like the other overload, and the listener is never called.
    	if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		return;
        }

    	final PopupImpl popupImpl = PopupImpl.getInstance(); 
        // Default close callback. A caller-supplied listener takes over entirely; otherwise
        // isExitViewProcessKill chooses between the process-ending logic and a plain finish.
        final CloseGameListener closeGameListener = new CloseGameListener() {
			
			// Copies the caller's listener into a field of the anonymous class at show time.
			final CloseGameListener closeGameListener = listener;

			@Override
			public void onGameClosed() {
				// When the caller supplies a listener, this path neither finishes the activity nor
				// ends the process; both are left to the listener.
				if (closeGameListener != null) {
					closeGameListener.onGameClosed();
				}
				else {
					// Same decision as ExitListener.onClick, but with no finish beforehand, no API
					// level gate and no closing System.exit. If no branch ends the process, the
					// app keeps running.
					if (isExitViewProcessKill) {
						Log.w(TAG, "Show ExitView processKill is "+isExitViewProcessKill);
						Log.w(TAG, "Auto process Kill");
						int windowCount = 0;
						String a = activity.getClass().getName();
						if (!TextUtils.isEmpty(a)) {
							Log.v(TAG, "onClick. current activity : " + a);
							
							boolean isZalvovanActivity = false;
							if (a.contains("net.zalvovan.popup")) {
								isZalvovanActivity = true;
								Log.d(TAG, "onClick. current activity is Popup");
								
							    if (a.contains("net.zalvovan.core.paymentgate.PaymentGate")) {
						    		if (a.contains("PaymentGate.SiteCode")) {
					    				String aAfter = a.substring(0, a.lastIndexOf("net.zalvovan.core.paymentgate.PaymentGate"));
					    				Log.d(TAG, "onClick. a after : " + aAfter);
					    		        windowCount = ZalvovanRunningHistory.getInstance().getCountPscodeWindow(aAfter);
						    		}
						    		else if (a.contains("PaymentGate.webat")) {
						    			windowCount = ZalvovanRunningHistory.getInstance().getCountPscodeWindow(a);
						    		}
							    }
							}
							else {
								// As in ExitListener, a class name with no dot keeps the library
								// prefix and counts as a library activity.
								String packageName = "net.zalvovan";
								int lastIndexOfDot = a.lastIndexOf(".");
								if (lastIndexOfDot != -1) {
									packageName = a.substring(0, lastIndexOfDot);
								}
								Log.v(TAG, "onClick. package name of current activity : " + packageName);
								if (TextUtils.indexOf(packageName, "net.zalvovan") == 0) {
									isZalvovanActivity = true;
								}
							}
				            // Kills the process when exactly one window is counted or the activity
				            // is not a library one.
				            if (android.os.Build.VERSION.SDK_INT > 8) {
								Log.d(TAG, "onClick. Honeycomb Level MR1(8) > " + android.os.Build.VERSION.SDK_INT);
					        	Log.d(TAG, "onClick. windowCount : " + windowCount);
				            	Log.d(TAG, "onClick. isZalvovanActivity : " + isZalvovanActivity);
								if (windowCount == 1 || !isZalvovanActivity) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}
							else {	// Level 8.
								// Same API 8 process-name comparison as in ExitListener; a failed
								// lookup leaves checkProcess true.
								boolean checkProcess = true;
								PackageManager packageManager = activity.getPackageManager();
								if (isZalvovanActivity && packageManager != null) {
									Log.d(TAG, "onClick. a : " + a);
									try {
										Log.d(TAG, "onClick. ComponentName : " + packageManager.getActivityInfo(new ComponentName(activity, a), 0).processName);
										if (packageManager.getActivityInfo(new ComponentName(activity, a), 0).processName
												.equals(activity.getApplicationInfo().processName)) {
											checkProcess = true;
										}
										else {
											checkProcess = false;
										}
									} catch (NameNotFoundException e) {
										Log.e(TAG, "onClick. exception occured : " + e.getMessage());
									}
								}
								Log.d(TAG, "onClick. windowCount : " + windowCount);
								Log.d(TAG, "onClick. isZalvovanActivity : " + isZalvovanActivity);
								if (windowCount == 1
										|| (!isZalvovanActivity && checkProcess == true)) {
									ActivityManager activityManager = (ActivityManager)activity.getSystemService(activity.ACTIVITY_SERVICE);
									activityManager.restartPackage(activity.getPackageName());
								}
							}
						}
						else {
							// An empty running history yields 1 and kills the process; otherwise
							// -1 leaves it running.
							windowCount = ZalvovanRunningHistory.getInstance().isEmpty()?1:-1;
							Log.v(TAG, "onClick. current activity is null");
							Log.d(TAG, "onClick. windowCount : " + windowCount);
							if (windowCount == 1) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}
					} else {
						// With the flag off, the only action is finishing the current activity.
						Log.w(TAG, "Show ExitView processKill is "+isExitViewProcessKill);
						Log.w(TAG, "Echo : If you want to kill process for memory leak issues or async issues, you should implement this callbacks method. ");
						activity.finish();
					}
				}
			}
		};
    	// closeExit is called before onGameClosed, so the popup is dismissed ahead of either the
    	// caller's listener or the default handling.
    	popupImpl.showExit(gameLinkUrl, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Log.v(TAG, "closeGame clicked");
			    popupImpl.closeExit();
			    closeGameListener.onGameClosed();
			}
		});
   	}
    
    /**
     * To show the Free Charge View
     * @param listener Listener for receiving view operation results
     */
    public static void showFreeChargeView(final ShowViewListener listener) {
        String fmt = "Parameters\nlistener : " + listener;
        Log.APICalled("void UiView.showFreeChargeView()", fmt);
        Log.d(TAG, fmt);
        
        // No game token check here, so a missing activity is the only early failure.
        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showFreeChargeView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        // FreeChargeListener relays the implementation's events to this activity's UI thread.
        FreeChargeListener freechargeListener = new FreeChargeListener(listener, activity);
        UiViewImpl.getInstance().showFreeCharge(activity, freechargeListener);
    }

    /**
     * To show the {@code Game Review} View
     * @param listener Listener for receiving the view operation result
     */
    public static void showGameReviewView(final ShowViewListener listener) {
        String fmt = "Parameters\nlistener : " + listener;
        Log.APICalled("void UiView.showGameReviewView()", fmt);
        Log.d(TAG, fmt);
        
        SessionImpl session = SessionImpl.getInstance(); 

        // Same gate as the cafe and coupon views: a missing activity fails synchronously, and an
        // empty token fails on the UI thread.
        final Activity activity = session.getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		Log.d(TAG, "showGameReviewView_callback onFailed");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showGameReviewView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
       	}
        
        else if (TextUtils.isEmpty(session.getGameToken())) {
        	Log.e(TAG, "Not authenticated");
    		Log.d(TAG, "showGameReviewView_callback onFailed");
            fmt = "Not authenticated";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showGameReviewView()", fmt);
            
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onFailed();						
					}
				});
			}
			return;
        }

		// The review view goes through CustomerSupportImpl, not UiViewImpl.
		GameReviewListener gameReviewListener = new GameReviewListener(listener, activity);
		CustomerSupportImpl.getInstance().showReview(activity, gameReviewListener);
   	}
    
    /**
     * To show the Notice View
     * @param location Location position where the view is to be displayed
     * @param listener Listener for receiving view operation results
     * @see net.zalvovan.UiView.showCafeView(String cafeID, final ShowViewListener listener)
     */
    public static void showNoticeView(int location, final ShowViewListener listener) {
        String fmt = "Parameters\nlocation : " + location + "\nlistener : " + listener;
        Log.APICalled("void UiView.showNoticeView()", fmt);
        Log.d(TAG, fmt);
        
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		Log.d(TAG, "showNoticeView_callback onFailed");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showNoticeView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        else if (location != LOC_NOTICE_INTRO && location != LOC_NOTICE_INGAME) {
        	Log.e(TAG, "Invalid param location is wrong. location : " + location);
    		Log.d(TAG, "showNoticeView_callback onFailed");
            fmt = "Wrong location value";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showNoticeView()", fmt);
            
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onFailed();						
					}
				});
			}
			return;
        }
        
        // Built only after both checks pass, so PopupImpl receives a location of 1 or 2.
        NoticeListener noticeListener = new NoticeListener(listener, activity);
        PopupImpl.getInstance().showNotice(location, null, noticeListener, false);
    }
    
    /**
     * To show the Promotion View
     * @param location Location position where the view is to be displayed
     * @param listener Listener for receiving view operation results
     * @see net.zalvovan.UiView.showPromotionView(int location, boolean enableAdvertiseID, ShowViewListener listener)
     */
    public static void showPromotionView(int location, final ShowViewListener listener) {
        String fmt = "Parameters\nlocation : " + location + "\nlistener : " + listener;
        Log.APICalled("void UiView.showPromotionView()", fmt);
        Log.d(TAG, fmt);
        
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		Log.d(TAG, "showPromotionView_callback onFailed");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showPromotionView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        else if (location < 1) {
        	Log.e(TAG, "Invalid param location is wrong : " + location);
    		Log.d(TAG, "showPromotionView_callback onFailed");
            fmt = "location is less than 1";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showPromotionView()", fmt);
            
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listener.onFailed();						
					}
				});
			}
			return;
        }
        
        PromotionListener promotionListener = new PromotionListener(listener, activity);
        PopupImpl.getInstance().showWebView(location, true, promotionListener, false);    
    }

    /**
     * To show the Promotion View
     * @param location Location position where the view is to be displayed
     * @param enableAdvertiseID ignored
     * @param listener Listener for receiving view operation results
     * @see net.zalvovan.UiView.showPromotionView(int location, ShowViewListener listener)
     */
    public static void showPromotionView(int location, boolean enableAdvertiseID, final ShowViewListener listener) {
    	// enableAdvertiseID is discarded, so this behaves exactly like the two-argument overload.
    	showPromotionView(location, listener);
    }
    
	/**
     * To show the Quick Menu Overlay View
     * @param options Options of the quick menu
     * @param listener Listener for receiving view operation results
     */
    public static void showQuickMenuView(QuickMenuOptions options, ShowViewListener listener) {
        String fmt = "Parameters\noptions : " + options + ", listener : " + listener;
        Log.APICalled("void UiView.showQuickMenuView()", fmt);
        Log.d(TAG, fmt);
        
        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showQuickMenuView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        QuickMenuListener quickMenuListener = new QuickMenuListener(listener, activity);
        // options is passed on without a null check. The activity is used only to build the
        // listener adapter, not given to showQuickMenuView itself.
        UiViewImpl.getInstance().showQuickMenuView(options, quickMenuListener);
        
    }
    
    /**
     * To hide the Quick Menu Overlay View
     * */
    public static void hideQuickMenuView() {
        Log.APICalled("void UiView.hideQuickMenuView()", null);
        
        // No session or activity check, so this can be called at any time and goes straight to
        // UiViewImpl.
        UiViewImpl.getInstance().hideQuickMenuView();
    }    
    
    /**
     * To show the Reward View
     * @param rewardCodeList List of the reward code
     * @param listener Listener for receiving view operation results
     */
    public static void showRewardView(List<String> rewardCodeList, ShowViewListener listener) {
        String fmt = "Parameters\nrewardCodeList : " + rewardCodeList + "\nlistener : " + listener;
        Log.APICalled("void UiView.showRewardView()", fmt);
        Log.d(TAG, fmt);
        
        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showRewardView()", fmt);
            
			if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        // rewardCodeList is passed on unchecked, so null or empty lists are left to UiViewImpl.
        RewardViewListener rewardViewListener = new RewardViewListener(listener, activity);
        UiViewImpl.getInstance().showRewardView(rewardCodeList, rewardViewListener);
    }
    
    /**
     * To reqeust Reward View Data
     * @param rewardCodeList List of the reward code
     * @param listener Listener for receiving the request result
     */
    public static void reqeustRewardViewData(List<String> rewardCodeList, final RequestRewardViewDataListener listener) {
        String fmt = "Parameters\nrewardCodeList : " + rewardCodeList + "\nlistener : " + listener;
        Log.APICalled("void UiView.reqeustRewardViewData()", fmt);
        Log.d(TAG, fmt);
        
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		// Failure goes through onReceived with this Result and an empty list, called directly
    		// on the calling thread because there is no activity.
    		Result resultSdk = new Result(196610, "Activity is null");
    		List<RewardViewData> rewardViewDataList = new ArrayList<UiView.RewardViewData>();
            fmt = resultSdk + "\nrewardViewDataList : " + rewardViewDataList;
            Log.d(TAG, "reqeustRewardViewData_callback " + fmt);
            Log.APICallback("void UiView.reqeustRewardViewData()", fmt);
            
			if (listener != null) {
				listener.onReceived(resultSdk, rewardViewDataList);
			}
			return;
        }
        
        // RewardViewDataListener wraps the caller's listener together with the activity before the
        // request is made.
        RequestRewardViewDataListener requestRewardViewDataListener = new RewardViewDataListener(listener, activity);
        UiViewImpl.getInstance().requestRewardItemWebView(rewardCodeList, requestRewardViewDataListener);
    }
    
	/**
	 * Opens the terms of service view. Like the free charge view, it needs only a session
	 * activity, not a game token, and a missing activity calls onFailed synchronously.
	 */
	public static void showTermsOfServiceView(final ShowViewListener listener) {
		String fmt = "Parameters\nlistener : " + listener;
		Log.APICalled("void UiView.showTermsOfServiceView()", fmt);
		Log.d(TAG, fmt);
		
		Activity activity = SessionImpl.getInstance().getActivity(); 
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
    		Log.d(TAG, "showTermsOfServiceView_callback onFailed");
            fmt = "Activity is null";
            fmt += "\nonFailed";
            Log.APICallback("void UiView.showTermsOfServiceView()", fmt);
            
            if (listener != null) {
				listener.onFailed();
			}
			return;
        }
        
        // TermsOfServiceViewListener binds the caller's listener to the activity that UiViewImpl
        // also receives.
        TermsOfServiceViewListener tosViewListener = new TermsOfServiceViewListener(listener, activity);
        UiViewImpl.getInstance().showTermsOfServiceView(activity, tosViewListener);
	}
}
