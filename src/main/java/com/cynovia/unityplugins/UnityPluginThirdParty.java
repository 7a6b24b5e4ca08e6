/*
 * Wires the Facebook SDK into the Unity player. create() requests deferred app link data, hands
 * any target URI to UnityPluginCommon.onHandleOpenUrl, and creates the AppEventsLogger that
 * fbLogEvent and fbPurchaseEvent share. Those two methods rely on create() having run first. Until
 * then logger is null, and the resulting exception is caught and only logged.
 */
package com.cynovia.unityplugins;

import android.net.Uri;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.Currency;

public class UnityPluginThirdParty {
	static AppEventsLogger logger;
	
    static {
        Log.Print("Created ThirdParty plugin.");
        Common.addActivityHandler(UnityPluginThirdParty.class);
    }

    public static void create() {
		Log.Print("UnityPluginThirdParty.create()");
		try {
			
			// Facebook
			AppLinkData.fetchDeferredAppLinkData(UnityPlayer.currentActivity, new AppLinkData.CompletionHandler() {
				@Override
				public void onDeferredAppLinkDataFetched(AppLinkData d) {
					if (d != null) {	
						Log.Print("X Facebook fetchAppLinkData : " + d.toString());
				        Uri uri = d.getTargetUri();
				        
						UnityPluginCommon.onHandleOpenUrl(uri);
					} else {
						Log.Print("X Facebook fetchAppLinkData : null");
					}
				}
			});
			
			// If the fetch call throws, this line is skipped and logger stays null.
			logger = AppEventsLogger.newLogger(UnityPlayer.currentActivity);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void onResume() {
		Log.Print("UnityPluginThirdParty.onResume()");
    }
    
    public static void registerTuneLifecycleCallback() {
		Log.Print("UnityPluginThirdParty.registerTuneLifecycleCallback()");
    }
    
    public static void onDestroy() {
    }
    public static void onPause() {
    }
    public static void onStart() {
    }
    
    // Facebook 로깅
    public static void fbLogEvent(String evnetName) {
    	Log.Print("UnityPluginThirdParty fbLogEvent> " + evnetName);
    	// Before create has run, logger is null. The NullPointerException is caught, so the event
    	// is silently dropped.
    	try { logger.logEvent(evnetName); } catch (Exception e) { Log.PrintStackTrace(e); }
    }
    
    // Facebook 로깅
    public static void fbPurchaseEvent(float num, String codes) {
    	try {
	    	// Float.toString gives the float's decimal text, so 0.99f becomes 0.99 rather than its
	    	// long binary expansion.
	    	BigDecimal bigDecimal = new BigDecimal(Float.toString(num));
	    	// codes must be an ISO 4217 currency code such as "USD". An unknown or null code
	    	// throws here, and the catch drops the purchase event.
	    	Currency currency = Currency.getInstance(codes);
	    	Log.Print("UnityPluginThirdParty fbPurchaseEvent> " + num);
	    	logger.logPurchase(bigDecimal, currency, null);
    	} catch (Exception e) { Log.PrintStackTrace(e); }
    }
}
