/*
 * Builds HTTP requests to the EveryZalvovan profile and community services on top of
 * HttpAsyncTask. Each method forms a versioned path under the given base url, joins the cookies
 * into one Cookie header and starts the task with the listener, which receives the response.
 */
package net.zalvovan.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.crypto.CipherOption;
import net.zalvovan.util.crypto.SimpleCrypto;

public class EveryZalvovanNetwork {
	private static final String TAG = "EveryZalvovanNetwork";
	private static final String PROFILE_VERSION = "v2-2";
	private static final String COMMUNITY_VERSION = "v2-3";
	
	public static void access(String url, List<String> cookies, String gameCode, HttpAsyncTask.HttpAsyncTaskListener l) {
		Log.v(TAG, "Request access");
		
		// With base url B and game code G the path is "B/v2-2/access/G".
		String urlPath = String.format("%s/%s/access/%s", url, PROFILE_VERSION, gameCode);
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlPath, "PUT");
		httpAsyncTask.addHeader("Accept", "*/*");
		String cookieStr = getCookieString(cookies);
		httpAsyncTask.addHeader("Cookie", cookieStr);
		
		Map<String,String> requestParms = new HashMap<String,String>();
		httpAsyncTask.execute(requestParms, l);
	}
	
	public static void getBuddyList(String url, CipherOption option, List<String> cookies, String cn, HttpAsyncTask.HttpAsyncTaskListener l) {
		Log.v(TAG, "Request getBuddyList");
		
		// The path is "<url>/v2-3/buddies"; the cn argument is not used in the request.
		String urlPath = String.format("%s/%s/buddies", url, COMMUNITY_VERSION);
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlPath, "GET");
		httpAsyncTask.addHeader("Content-type", "text/plain");
		String cookieStr = getCookieString(cookies);
		httpAsyncTask.addHeader("Cookie", cookieStr);
		
		httpAsyncTask.execute(l);		
	}
	
	public static void getProfiles(String url, CipherOption option, List<String> cookies, String cn, HttpAsyncTask.HttpAsyncTaskListener l) {
		Log.v(TAG, "Request getProfiles");
		
		String urlPath = String.format("%s/%s/profiles", url, PROFILE_VERSION);
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlPath, "GET");
		httpAsyncTask.addHeader("Accept", "*/*");
		String cookieStr = getCookieString(cookies);
		httpAsyncTask.addHeader("Cookie", cookieStr);
		
		Map<String,String> requestParms = new HashMap<String,String>();
		
		// The channel id is sent encrypted
		try {
			// If encryption throws, the listener is called directly on the caller's thread with
			// code 196610 and a null body, and no request is sent.
			String cnEnc = SimpleCrypto.encrypt(cn, option);
			requestParms.put("cn", cnEnc);
		} catch (Exception e) {
			e.printStackTrace();
			l.onReceive(new Result(196610, "Fail to encrypt 'cn', Check your parameter."), null);
			return;
		}
		
		httpAsyncTask.execute(requestParms, l);
	}

	/**
	 * Appends "; " after every entry, so ["a=1"] becomes "a=1; " and an empty list gives an empty
	 * string.
	 */
	public static String getCookieString(List<String> cookies) {
		StringBuilder sb = new StringBuilder();
		for(String s : cookies) {
			sb.append(s.concat("; "));
		}
		
		return sb.toString();
	}	
}
