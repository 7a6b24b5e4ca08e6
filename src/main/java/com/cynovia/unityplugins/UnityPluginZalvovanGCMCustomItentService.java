/*
 * Intercepts push messages handled by GCMIntentService: each received message's alert text is
 * stored in the static registrationId and logged before the superclass handles it, while
 * sent-message callbacks pass straight through.
 */
package com.cynovia.unityplugins;

import android.os.Bundle;
import android.util.Log;

import com.zalvovan.push.GCMIntentService;

import java.net.URLDecoder;

public class UnityPluginZalvovanGCMCustomItentService extends GCMIntentService {
	
	private static final String	TAG		=	"GCMCustomIntentService";
	public static String registrationId="";
	
	public UnityPluginZalvovanGCMCustomItentService() {
		super();
	}
	
	// Falls back to the input string when it cannot be URL-decoded
	private String decodeString(String str){
		String decodekey = str;
		try {
			decodekey = URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {}
		return decodekey;
	}

	@Override
	public void onMessageReceived(String alert, Bundle extras) {
		// The field is static, so all instances share it and each new message overwrites the last
		// value, which starts as an empty string.
		registrationId = alert;
		Log.i(TAG, "registrationId=" + alert);
		super.onMessageReceived(alert, extras);
	}
	
	@Override
	public void onMessageSent(String message) {
		super.onMessageSent(message);
	}
}
