/*
 * Builds and fires asynchronous HTTP requests for sign-in, channel linking, OTP, profile and token
 * refresh calls. Each one fills a parameter map and hands it, with the caller's listener, to an
 * HttpAsyncTask. The constants path is the involved one: getGMC2 may answer first from constants
 * saved by SessionDataManager, then always asks the server with the saved checksum.
 * getGMC2ToServer retries once on a 502, and parseResult stores the country code, client IP and
 * cookies, then reloads the saved constants, gives up, or validates and saves new ones. All
 * methods are static and return nothing, so results arrive only through the listeners.
 */
package net.zalvovan.impl;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.core.HttpAsyncTask.HttpAsyncTaskListener;
import net.zalvovan.util.CookieHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionNetwork {
	private static final String TAG = SessionNetwork.class.getName();
	
	/**
	 * Path suffixes appended to the server URL that is passed into each API call, e.g. serverUrl +
	 * SIGN_IN gives serverUrl/signin.
	 */
	private static final String SIGN_IN = "/signin";
	private static final String CHANNEL_SET = "/channel/set";
	private static final String CHANNEL_GET = "/channel/get";
	private static final String OTP_VERIFY = "/otp/verify";
	private static final String OTP_ISSUE = "/otp/issue";
	private static final String PROFILES = "/profiles";
	private static final String REFRESH = "/refresh";
	private static final String REQUEST_OTP_INFO = "/otp";
	
	public static final String CHANNEL_EMA = "0";
	public static final String CHANNEL_FACEBOOK = "1";
	public static final String CHANNEL_GOOGLE_PLUS = "5";

	/**
	 * Service code that the five-argument getGMC2 overload passes on to the full one.
	 */
	private static final String SERVICE_CODE = "netmarbles";
	
	public final static String SECURITY = "security";
	/**
	 * Sent as localeCode on every constants request, whatever the device locale is.
	 */
	private final static String LOCALE = "ko_kr";
	/**
	 * Default constants endpoint, used unless Configuration.getGMC2Url returns a non-empty URL.
	 */
	private final static String GMC2 = "https://mobileapi.site-two.example/v2/commonCs/getKey"; //GMC2 서버   
	
	/**
	 * Posts to serverUrl exactly as given, with no path suffix appended unlike the other calls,
	 * and with isPersisted fixed to "true"; the listener receives the raw reply.
	 */
	public static void applicationSignIn(String serverUrl, String gameCode, String locale, String persistentSignToken,  HttpAsyncTaskListener listener) {
		Log.d(TAG, "Request applicationSignIn");
		HttpAsyncTask http = new HttpAsyncTask(serverUrl, "POST");
		http.addHeader("Accept", "application/json");
		Map<String, String> params = new HashMap<String, String>();
		params.put("persistentSignToken", persistentSignToken);
		params.put("gameCode", gameCode);
		params.put("locale", locale);
		params.put("isPersisted", "true");

		http.execute(params, listener);
	}
	
	/**
	 * Called at most once per getGMC2 call, either from saved data or from the server reply;
	 * constants is null on every failure path.
	 */
	public interface GetGMC2Listener {
		void onGetGMC2(Result result, Map<String, String> constants);
	}
	
	/**
	 * When isSaveUsed is set and a non-empty saved set exists, the listener gets it at once with
	 * code 0, and the server request that still follows only refreshes storage. Otherwise the
	 * listener waits for the server reply.
	 */
	public static void getGMC2(final Context context, String serviceCode, String version, final String gameCode, final String zone, GetGMC2Listener listener, boolean isSaveUsed) {
		Log.d(TAG, "Get zalvovanS constants");
		final String majorVersion = Configuration.getMajorVersion();
		if(isSaveUsed) {
			Map<String, String> constants = SessionDataManager.loadConstants(context, serviceCode, zone, majorVersion);
			if(constants.size() > 0) {
				Log.d(TAG, "Already ZalvovanS constants saved. return success");
				listener.onGetGMC2(new Result(0, "Success"), constants);
				// the saved constants are still refreshed from the server, without notifying
				listener = null;
			}
		}
		
		String url = GMC2;
		// A non-empty configured URL replaces the built-in endpoint.
		String testUrl = Configuration.getGMC2Url();
		if(!TextUtils.isEmpty(testUrl)) {
			url = testUrl;
			Log.v(TAG, "GMC2Url is setted. " + url);
		}
		
		// Only the scheme prefix is rewritten, and only for the security service; an https URL or
		// a URL without that prefix is left unchanged.
		if(serviceCode.equals(SECURITY)) {
			url = url.replace("http://", "https://");
		}
		// The checksum of the saved set is sent along; a reply with resCode 2 makes parseResult
		// return the saved constants instead of parsing new ones.
		final String checksum = SessionDataManager.loadChecksum(context, serviceCode, zone, majorVersion);
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceCode", serviceCode);
		params.put("localeCode", LOCALE);
		params.put("version", version);
		params.put("zone", zone);
		params.put("gameCode", gameCode);
		params.put("checksum", checksum);
		
		// The device's default time zone ID, e.g. "Asia/Seoul", is sent as timeZoneID.
		TimeZone tz = TimeZone.getDefault();
		String timeZoneID = tz.getID();
		
		params.put("timeZoneID", timeZoneID);
		
		// The first attempt passes isRetry true, so one 502 reply can trigger exactly one more
		// request with the same URL and parameters.
		getGMC2ToServer(context, serviceCode, zone, url, params, listener, true);
	}
	
	/**
	 * Sends the GET and routes the reply: success goes through parseResult, a 502 on the first
	 * attempt recurses once with isRetry false, and any other failure reaches the listener with
	 * null constants. A null listener, as in the saved-data case of getGMC2, still lets
	 * parseResult store the reply.
	 */
	private static void getGMC2ToServer(final Context context, final String serviceCode, final String zone, final String url, final Map<String, String> params, final GetGMC2Listener getGMC2Listener, final boolean isRetry) {
		Log.d(TAG, "Request zalvovanS constants");
		HttpAsyncTask http = new HttpAsyncTask(url, "GET");
		http.execute(params, new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(result.isSuccess()) {
					// parseResult runs even when nobody listens, because it is what persists
					// country code, client IP and new constants.
					final Map<String, String> constants = parseResult(context, serviceCode, zone, response);
					// A successful HTTP reply can still yield no constants (server error, bad
					// JSON or missing required URLs); the listener then gets code
					// 196610 with null constants.
					if(constants == null) {
						result = new Result(196610, "No constants, Error is occured."); 
					}
					if (getGMC2Listener != null) {
						getGMC2Listener.onGetGMC2(result, constants);
					}
				} else {
					// Only 502 Bad Gateway is retried; other failure codes, or a second 502, fall
					// through to the listener.
					if(HttpURLConnection.HTTP_BAD_GATEWAY == result.getCode()) {
						Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (isRetry?"true":"false") );
						if(isRetry) {
							// 1회에 한해서 Retry 한다.
							getGMC2ToServer(context, serviceCode, zone, url, params, getGMC2Listener, false);
							// Returning here keeps the failed attempt from also notifying the
							// listener; the retried request reports instead.
							return;
						}
					}
					if (getGMC2Listener != null) {
						getGMC2Listener.onGetGMC2(result, null);
					}
				}
			}
		});
	}
	
	/**
	 * Convenience overload using the default service code, and the configured major version as the
	 * version parameter.
	 */
	public static void getGMC2(final Context context, final String gameCode, final String zone, final GetGMC2Listener listener, boolean isSaveUsed) {
		getGMC2(context, SERVICE_CODE, Configuration.getMajorVersion(), gameCode, zone, listener, isSaveUsed);
	}
	
	/**
	 * Returns the saved constants for resCode 2, and null for an empty body, bad JSON, resCode 1,
	 * an empty or missing result array, or constants that fail checkConstants; only the last
	 * success path saves anything.
	 */
	private static Map<String, String> parseResult(Context context, String serviceName, String zone, String response) {
		// A null or empty body counts as no constants, before any JSON parsing is attempted.
		if(TextUtils.isEmpty(response)) {
			return null;
		}
		
		final JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		// geoLocation and clientIp are stored whatever resCode says, so even error replies update
		// them.
		String countryCode = json.optString("geoLocation", null);
		if(countryCode != null) {
			SessionDataManager.setCountryCode(context, countryCode);
			// The value is read back from SessionDataManager after being set, and that stored
			// value is what goes into the cookies.
			countryCode = SessionDataManager.getCountryCode(context);
			Log.v(TAG, "countryCode : " + countryCode);
			// The countryCode cookie is written for each of the three domains both with and
			// without the leading dot.
			CookieHelper.setCookie(context, ".site-one.example", "countryCode", countryCode);
			CookieHelper.setCookie(context, "site-one.example", "countryCode", countryCode);
			CookieHelper.setCookie(context, ".site-two.example", "countryCode", countryCode);
			CookieHelper.setCookie(context, "site-two.example", "countryCode", countryCode);
			CookieHelper.setCookie(context, ".site-three.example", "countryCode", countryCode);
			CookieHelper.setCookie(context, "site-three.example", "countryCode", countryCode);
		}
		
		final String clientIp = json.optString("clientIp", null);
		if(clientIp != null) {
			SessionDataManager.setClientIP(context, clientIp);	
		}
		
		// A missing resCode defaults to 1, so replies without it count as server errors; any value
		// other than 1 or 2 goes on to parsing.
		if (2 == json.optInt("resCode", 1)) {
			Log.d(TAG, "ZalvovanS constants is equals. return saved data.");
			return SessionDataManager.loadConstants(context, serviceName, zone, Configuration.getMajorVersion());
		} else if(1 == json.optInt("resCode", 1)){
			Log.d(TAG, "NetmarblS constants server error. return saved data.");
			return null;
		}
		
		Map<String, String> constants = new HashMap<String, String>();
		JSONArray resultArray = json.optJSONArray("result");
		// Raw JSON text of the result value, taken from just after "result": up to the character
		// before the last one; for {"resCode":0,"result":[{...}]} it yields [{...}]. The slice
		// matches the array only when result is the object's last member and the body has no
		// trailing whitespace.
		String jsonResult = response.substring(response.indexOf("\"result\":")+9, response.length()-1);
		if(resultArray != null && resultArray.length() != 0) {
			for (int i = 0; i < resultArray.length(); i++) {
				final JSONObject object = resultArray.optJSONObject(i);
				if (object != null) {
					final String key = object.optString("key", "");
					// Entries with an empty or missing key are skipped, and non-object entries are
					// ignored; a missing value is stored as an empty string, and a repeated key
					// keeps the later value.
					if (key.length() == 0) {
						continue;
					}
					final String value = object.optString("value", "");
					constants.put(key, value);
				}
			}
			
			Log.v(TAG, "serviceName : " + serviceName);
			Log.v(TAG, "before save contants, check required urls");
			// Validation happens before saving, so a set missing required URLs is neither saved
			// nor returned.
			if(!SessionImpl.getInstance().checkConstants(constants, serviceName)) {
				Log.e(TAG, "Required url not contains. check Zalvovan constants server");
				return null;
			}
			Log.v(TAG, "OK. done");
			// The raw result text is saved, not the parsed map, keyed by service, zone and major
			// version.
			SessionDataManager.saveConstants(context, serviceName, zone, Configuration.getMajorVersion(), jsonResult);
		} else {
			return null;
		}
		return constants;
	}
	
	
	////////////////////////////////////////////////// API calls ////////////////////////////////////////////////////
	
	public static void signIn(String serverURL, SignInInfos infos, HttpAsyncTaskListener listener) {
		// Posts the fields of infos to serverURL + /signin; null fields are put into the map
		// unchanged.
		Log.d(TAG, "Request signIn");
		String url = serverURL + SIGN_IN;
		HttpAsyncTask http = new HttpAsyncTask(url, "POST");
		http.addHeader("Accept", "application/json");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceKey", infos.deviceKey);
		params.put("gameCode", infos.gameCode);
		params.put("playerId", infos.playerId);
		params.put("nmDeviceKey", infos.nmDeviceKey);
		params.put("countryCode", infos.countryCode);
		
		http.execute(params, listener);
	}
	
	/**
	 * Posts a channel link request. The common fields are sent for every channel, and the channel
	 * token goes under googleAuthCode for Google+ and under channelAccessToken for every other
	 * channel. QQ, WeChat, CO and Kakao each add IDs and app keys read from their own singletons.
	 */
	public static void setChannel(Context context, String serverUrl, Channel channel, String channelAccessToken, String gameAccessToken, String gameCode, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTaskListener listener) {
		Log.d(TAG, "Request setChannel");
		String url = serverUrl + CHANNEL_SET;
		HttpAsyncTask http = new HttpAsyncTask(url, "POST");
		http.addHeader("Accept", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("channelCode", channel.getChannelCode());
		params.put("gameToken", gameAccessToken);
		params.put("gameCode", gameCode);
		params.put("playerId", playerId);
		params.put("deviceKey", deviceKey);
		params.put("targetPlayerId", targetPlayerId);
		params.put("nmDeviceKey", nmDeviceKey);
		
		// For Google+ the token is sent as an auth code, together with the user ID and the app's
		// client credentials.
		if(Channel.GooglePlus == channel) {
			params.put("googleAuthCode", channelAccessToken);
			params.put("googleUserId", SessionImpl.getInstance().getChannelID(Channel.GooglePlus));
			GooglePlusImpl gp = GooglePlusImpl.getInstance();
			params.put("googleClientId", gp.getClientID(context));
			params.put("googleClientSercret", gp.getClientSecret(context));
			params.put("googleAppId", gp.getAppID(context));
		} else {
			params.put("channelAccessToken", channelAccessToken);
		}
		
		if(Channel.QQ == channel) {
			SessionImpl sessionImpl = SessionImpl.getInstance();
			params.put("qqOpenId", sessionImpl.getChannelID(Channel.QQ));
			// The client IP is the one parseResult stored from the constants reply.
			params.put("qqUserIp", sessionImpl.getClientIP());
			MSDKImpl msdk = MSDKImpl.getInstance();
			params.put("qqAppId", msdk.getQQAppID(context));
			params.put("qqAppKey", msdk.getQQAppKey(context));
		}
		
		if(Channel.WeChat == channel) {
			params.put("wechatOpenId", SessionImpl.getInstance().getChannelID(Channel.WeChat));
			MSDKImpl msdk = MSDKImpl.getInstance();
			params.put("wechatAppId", msdk.getWeChatAppID(context));
			params.put("wechatAppKey", msdk.getWeChatAppKey(context));
		}
		
		if(Channel.CO == channel) {
			params.put("cosdkOpenId", SessionImpl.getInstance().getChannelID(Channel.CO));
			COImpl co = COImpl.getInstance();
			params.put("cosdkAppId", co.getGlobalAppID(context));
			params.put("cosdkAppSecret", co.getAppSecret(context));
		}
		
		if(Channel.Kakao == channel) {
			String channelID = SessionImpl.getInstance().getChannelID(Channel.Kakao);
			KakaoImpl kakao = KakaoImpl.getInstance();
			// For Kakao the access token comes from KakaoImpl, not from the channelAccessToken
			// argument, which is still sent as channelAccessToken.
			params.put("kakao_access_token", kakao.getAccessToken());
			params.put("kakao_user_id", channelID);
			params.put("kakao_client_id", kakao.getClientId());
			params.put("kakao_sdkver", kakao.getVersion());
		}
		
		http.execute(params, listener);
	}

	public static void requestPlayerInfoByChannelID(Context context, String serverUrl, String gameAccessToken, String gameCode, String playerId, String channelCode, String channelUserKey, String deviceKey, HttpAsyncTaskListener listener){
		// Looks a player up by channel code and channel user key with a GET to /channel/get.
		Log.d(TAG, "Request PlayerInfoByChannelID");
		String url = serverUrl + CHANNEL_GET;
		HttpAsyncTask http = new HttpAsyncTask(url, "GET");
		http.addHeader("Accept", "application/json");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("gameToken", gameAccessToken);
		params.put("gameCode", gameCode);
		params.put("playerId", playerId);
		params.put("channelCode", channelCode);
		params.put("channelUserKey", channelUserKey);
		params.put("deviceKey", deviceKey);
		
		http.execute(params, listener);
	}
	
	public static void otpVerify(String nmUrl, OTPVerifyInfos infos, HttpAsyncTaskListener listener) {
		// Posts the OTP code from infos to nmUrl + /otp/verify.
		Log.d(TAG, "Request otp verify");
		String url = nmUrl + OTP_VERIFY;
		HttpAsyncTask http = new HttpAsyncTask(url, "POST");
		http.addHeader("Accept", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("playerId", infos.playerId);
		params.put("deviceKey", infos.deviceKey);
		params.put("gameCode", infos.gameCode);
		params.put("gameToken", infos.gameToken);
		params.put("otpCode", infos.otpCode);
		params.put("nmDeviceKey", infos.nmDeviceKey);

		http.execute(params, listener);
	}

	public static void otpIssue(String nmUrl, OTPIssueInfos infos, HttpAsyncTaskListener listener) {
		// Posts an OTP issue request; the int fields are sent as decimal strings, and
		// includeHistories is always "true".
		Log.d(TAG, "Request otp issue");
		String url = nmUrl + OTP_ISSUE;
		HttpAsyncTask http = new HttpAsyncTask(url, "POST");
		http.addHeader("Accept", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("playerId", infos.playerId);
		params.put("deviceKey", infos.deviceKey);
		params.put("gameCode", infos.gameCode);
		params.put("gameToken", infos.gameToken);
		params.put("otpLength", String.valueOf(infos.otpLength));
		params.put("otpLifeCycle", String.valueOf(infos.otpLifeCycle));
		params.put("includeHistories", String.valueOf(true));
		params.put("period", String.valueOf(infos.period));
		params.put("nmDeviceKey", infos.nmDeviceKey);
		
		http.execute(params, listener);
	}
	
	public static void refresh(Context context, String serverURL, String deviceKey, String playerId, String gameCode, String gameToken, HttpAsyncTaskListener listener) {
		// Refreshes the session with a GET to /refresh, sending the current game token.
		Log.d(TAG, "Request refresh");
		String url = serverURL + REFRESH;
		HttpAsyncTask http = new HttpAsyncTask(url, "GET");
		http.addHeader("Accept", "application/json");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("gameToken", gameToken);
		params.put("gameCode", gameCode);
		params.put("playerId", playerId);
		params.put("deviceKey", deviceKey);
		
		http.execute(params, listener);
	}
	
	public static void profiles(Context context, String serverNMUrl, String deviceKey, String playerId, String channelCode, String gameCode, List<String> channelKeys, String gameToken, HttpAsyncTaskListener listener) {
		// Posts a profiles query; channelCode is left out when null, and channelKeys must not be
		// null because it is iterated.
		Log.d(TAG, "Request profiles");
		String url = serverNMUrl + PROFILES;
		HttpAsyncTask http = new HttpAsyncTask(url, "POST");
		http.addHeader("Accept", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("gameCode", gameCode);
		params.put("playerId", playerId);
		if (channelCode != null) {
			params.put("channelCode", channelCode);
		}

		// Joins the keys with commas, e.g. [a, b, c] becomes "a,b,c", and an empty list becomes an
		// empty string.
		StringBuffer buffer = new StringBuffer();
		for (String channelKey : channelKeys) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(channelKey);
		}
		params.put("channelKeys", buffer.toString());
		params.put("gameToken", gameToken);
		http.execute(params, listener);
	}
	
	public static void requestOTPInfo(String serverNMUrl, OTPRequestInfos infos, HttpAsyncTaskListener listener) {
		// Like otpIssue, but posts to /otp with an otpCode and no length or lifetime fields.
		Log.d(TAG, "Request opt info");
		String url = serverNMUrl + REQUEST_OTP_INFO;
		HttpAsyncTask http = new HttpAsyncTask(url, "POST");
		http.addHeader("Accept", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("playerId", infos.playerId);
		params.put("deviceKey", infos.deviceKey);
		params.put("gameCode", infos.gameCode);
		params.put("gameToken", infos.gameToken);
		params.put("otpCode", infos.otpCode);
		params.put("includeHistories", String.valueOf(true));
		params.put("period", String.valueOf(infos.period));
		params.put("nmDeviceKey", infos.nmDeviceKey);

		http.execute(params, listener);
	}
	
	/**
	 * Plain field holders that callers fill before passing them to the matching API call; nothing
	 * in them is validated.
	 */
	public static class SignInInfos {
		public String deviceKey;
		public String gameCode;
		public String playerId;
		public String nmDeviceKey;
		public String countryCode;
	}
	
	public static class OTPVerifyInfos {
		public String playerId;
		public String deviceKey;
		public String gameCode;
		public String gameToken;
		public String otpCode;
		public String nmDeviceKey;
	}
	
	public static class OTPIssueInfos {
		public String playerId;
		public String deviceKey;
		public String gameCode;
		public String gameToken;
		public int otpLength;
		public int otpLifeCycle;
		public int period;
		public String nmDeviceKey;
	}
	
	public static class OTPRequestInfos {
		public String playerId;
		public String deviceKey;
		public String gameCode;
		public String gameToken;
		public String otpCode;
		public int period;
		public String nmDeviceKey;
	}
}
