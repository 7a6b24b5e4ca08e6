/*
 * Signs a player into the EveryZalvovan channel, then fetches their profile and buddy list.
 * Sign-in either replays a stored persistent token through autoSignIn or opens LoginActivity. The
 * login outcome comes back through onActivityResult, which uses the callback kept in
 * signInCallback, and both paths end in accessToServer reporting to the caller. Friend and profile
 * requests need a CipherOption to decrypt response bodies; it is fetched once and cached in
 * option. Buddies are split by a game-server lookup into those who play this game and the rest,
 * and results go to the UI thread when a session activity exists.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.EveryZalvovan;
import net.zalvovan.EveryZalvovan.EveryZalvovanProfile;
import net.zalvovan.EveryZalvovan.RequestFriendsListener;
import net.zalvovan.EveryZalvovan.RequestMyProfileListener;
import net.zalvovan.Log;
import net.zalvovan.LoginActivity;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.crypto.CipherOption;
import net.zalvovan.util.crypto.SimpleCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance, but the constructor is public, so a separately constructed instance
 * keeps its own signInCallback and option.
 */
public class EveryZalvovanImpl {
	private static final String TAG = EveryZalvovanImpl.class.getName();
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
	
	public interface SignInCallback {
		void onSignIn(Result result, String userKey, String accessToken);
	}
	
	/**
	 * Passed to startActivityForResult; onActivityResult only logs requestCode and never compares
	 * it with this value.
	 */
	private final int REQUEST_CODE_EVERYNETMARBLE_LOGIN = 20140724;
	/**
	 * Holds the caller's callback while LoginActivity is open; cancel and unknown results clear it
	 * after reporting.
	 */
	private SignInCallback signInCallback;
	/**
	 * Key and IV cipher settings, null until getCipherOption succeeds; requestFriends and
	 * requestMyProfile fetch it on first use and reuse it afterwards.
	 */
	private CipherOption option;
	
	/**
	 * Holder idiom: the JVM creates the instance on the first getInstance call, and class
	 * initialisation makes that thread safe.
	 */
	private static class EveryZalvovanImplHolder {
		static final EveryZalvovanImpl instance = new EveryZalvovanImpl();
	}
	
	public static EveryZalvovanImpl getInstance() {
		return EveryZalvovanImplHolder.instance;
	}
	
	public EveryZalvovanImpl() {
	}
	
	/**
	 * Builds a single "PublicToken=<token>; " entry from the session's stored channel token;
	 * getCookieString joins the entries into a header.
	 */
	private List<String> getRequestCookie() {
		List<String> cookies = new ArrayList<String>();
		String token = SessionImpl.getInstance().getChannelToken(Channel.EveryZalvovan);
		String publicToken = "PublicToken=" + token + "; ";
		cookies.add(publicToken);
		
		return cookies;
	}
	
	/**
	 * Exchanges the stored persistent token for fresh session tokens. With no stored token it
	 * returns without calling the callback, so callers check first, as signIn does. On success it
	 * stores the new tokens, copies the sign-in values into the cookie store and calls
	 * accessToServer, which reports to the callback.
	 */
	public void autoSignIn(final Activity activity, final SignInCallback callback) {
		Log.d(TAG, "Try everyZalvovan auto signIn");
		
		String persistentSignToken = SessionDataManager.getPersistentToken(activity.getApplicationContext());
		
		if(TextUtils.isEmpty(persistentSignToken)) {
			Log.d(TAG, "EveryZalvovan persistentToken is null");
			return;
		}
		
		String url = SessionImpl.getInstance().getUrl("applicationSignUrl");
		String gameCode = Configuration.getGameCode();
		// Default locale string, for example "en_US", sent as the country code.
		String countryCode = Locale.getDefault().toString();
		
		HttpAsyncTask.HttpAsyncTaskListener l = new HttpAsyncTask.HttpAsyncTaskListener() {			
			@Override
			public void onReceive(Result connResult, String body) {
				// A transport failure passes the connection Result through unchanged and leaves
				// the stored persistent token in place.
				if(connResult.isSuccess() == false) {
					if(callback != null) {
						callback.onSignIn(connResult, null, null);
					}
					return;
				}
				
				String publicToken = null;
				String persistentSignToken = null;
				String cn = null;
				String displayCn = null;
				String secureToken = null;
				boolean mobileVerification = false;
				
				try {
					JSONObject responseData = new JSONObject(body).getJSONObject("response");
					int errorCode = responseData.getInt("errorCode");
					String errorMessage = responseData.getString("errorMessage");
					
					// Any nonzero errorCode discards the persistent token, so the next signIn
					// opens the login screen instead of replaying it.
					if(errorCode != 0) {
						Log.d(TAG, "applicationSignIn errorCode : " + errorCode + ", errorMessage : " + errorMessage + "\napplicationSignIn fail. delete persistentToken");
						
						SessionDataManager.setPersistentToken(activity.getApplicationContext(), null);
						
						if(callback != null) {
							Result result = new Result(65538, "errorCode:" + errorCode);
							callback.onSignIn(result, null, null);
						}
						
						return;
					}
					
					JSONObject cookies = responseData.getJSONObject("cookies");
					publicToken = cookies.getString("PublicToken");
					
					// SecureToken is optional; its value is read from the "$" field, otherwise an
					// empty string, so the cookie map always gets the key.
					JSONObject secureTokenJson = cookies.optJSONObject("SecureToken");
					secureToken = secureTokenJson != null ? secureTokenJson.optString("$") : "";
					
					JSONObject clients = responseData.getJSONObject("clients");
					cn = clients.getString("cn");
					displayCn = clients.getString("DisplayCn");
					mobileVerification = clients.getBoolean("MobileVerification");
					persistentSignToken = clients.getString("PersistentSignToken");
					
					// Reached only after every required field has parsed; a missing field throws
					// JSONException before either stored token changes.
					SessionDataManager.setPersistentToken(activity.getApplicationContext(), persistentSignToken);
					SessionDataManager.setChannelToken(activity.getApplicationContext(), Channel.EveryZalvovan, publicToken);
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(callback != null) {
						Result result = new Result(196613, e.getMessage());
						callback.onSignIn(result, null, null);
					}
					
					return;
				}
				
				// Built after the try block from the parsed values, which the web domains below
				// receive as cookies.
				Map<String, String> cookieMap = new HashMap<String,String>();
				cookieMap.put("PublicToken", publicToken);
				cookieMap.put("PersistentSignToken", persistentSignToken);
				cookieMap.put("cn", cn);
				cookieMap.put("DisplayCn", displayCn);
				cookieMap.put("MobileVerification", String.valueOf(mobileVerification));
				cookieMap.put("SecureToken", secureToken);
				
				// Share the sign-in cookies with every service domain, with and without subdomains
				CookieHelper.setCookies(activity.getApplicationContext(), "sdk-portal.example", cookieMap);
				CookieHelper.setCookies(activity.getApplicationContext(), ".sdk-portal.example", cookieMap);
				CookieHelper.setCookies(activity.getApplicationContext(), "sdk-home.example", cookieMap);
				CookieHelper.setCookies(activity.getApplicationContext(), ".sdk-home.example", cookieMap);						
				CookieHelper.setCookies(activity.getApplicationContext(), "sdk-home-cn.example", cookieMap);					
				CookieHelper.setCookies(activity.getApplicationContext(), ".sdk-home-cn.example", cookieMap);
				
				Log.d(TAG, "EveryZalvovan auto signIn success");
				
				// The channel id cn becomes userKey and the public token becomes accessToken.
				accessToServer(callback, cn, publicToken);			
			}
		};
		
		SessionNetwork.applicationSignIn(url, gameCode, countryCode, persistentSignToken, l);
	}
	
	/**
	 * PUTs the access call to the profile service with the public-token cookie and forwards its
	 * Result, success or failure, to the callback together with userKey and accessToken.
	 */
	private void accessToServer(final SignInCallback callback, final String userKey, final String accessToken) {
		String url = SessionImpl.getInstance().getUrl("profileUrl");
		List<String> cookies = getRequestCookie();
		String gameCode = Configuration.getGameCode();
		
		EveryZalvovanNetwork.access(url, cookies, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String body) {
				if(callback != null) {
					callback.onSignIn(result, userKey, accessToken);
				}
			}						
		});
	}
	
	/**
	 * With no persistent token, opens LoginActivity; otherwise tries autoSignIn and falls back to
	 * LoginActivity when it fails. The login path finishes in onActivityResult, so the host
	 * activity's result has to be passed there.
	 */
	public void signIn(final Activity activity, final SignInCallback callback) {
		boolean isNeedLogin = true;
		
		if(TextUtils.isEmpty(SessionDataManager.getPersistentToken(activity.getApplicationContext()))) {
			isNeedLogin = true;
		} else {
			isNeedLogin = false;
		}
		
		if(isNeedLogin) {
			// Kept in a field because the login result arrives later, in onActivityResult, outside
			// this call.
			signInCallback = callback;
			
			Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE_EVERYNETMARBLE_LOGIN);
		} else {
			autoSignIn(activity, new SignInCallback() {								
				@Override
				public void onSignIn(Result result, String userKey, String accessToken) {
					// On success the keys returned by autoSignIn go to accessToServer together
					// with the caller's callback.
					if(result.isSuccess()) {
						accessToServer(callback, userKey, accessToken);
					} else {
						// Auto sign-in failed, fall back to the login screen
						signInCallback = callback;
						
						Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
						activity.startActivityForResult(intent, REQUEST_CODE_EVERYNETMARBLE_LOGIN);
					}
				}
			});				
		}
	}

	/**
	 * Maps the LoginActivity result code onto signInCallback. RESULT_CANCELED reports 131073 and
	 * any other non-OK code reports 65537, each clearing the callback. RESULT_OK reads the channel
	 * id and token stored in SessionDataManager and passes them to accessToServer, leaving
	 * signInCallback set.
	 */
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "[onActivityResult] requestCode: " + requestCode + " resultCode: " + resultCode);
		
		if(resultCode == Activity.RESULT_CANCELED) {
			if(signInCallback != null) {
				Result result = new Result(131073, "User canceled EveryZalvovan logIn");
				signInCallback.onSignIn(result, null, null);
				signInCallback = null;
				return;
			}
		} else if(Activity.RESULT_OK == resultCode) {
			// The channel id and token are read from SessionDataManager for the context given
			// here.
			String cn = SessionDataManager.getChannelID(context, Channel.EveryZalvovan);
			String publicToken = SessionDataManager.getChannelToken(context, Channel.EveryZalvovan);
			accessToServer(signInCallback, cn, publicToken);
		} else {
			if(signInCallback != null) {
				Result result = new Result(65537, "UnKnown");
				signInCallback.onSignIn(result, null, null);
				signInCallback = null;
				return;
			}
		}
	}
	
	/**
	 * Requests the "security" configuration, version "1.0.0", for the game and zone, and builds an
	 * AES/CBC option from its "key" and "iv". The listener gets false when the request fails or
	 * either value is empty; option then stays as it was.
	 */
	private void getCipherOption(Context context, String gameCode, String zone, final GetCipherOptionListener listener) {
		SessionNetwork.getGMC2(context, "security", "1.0.0", gameCode, zone, new SessionNetwork.GetGMC2Listener(){
			@Override
			public void onGetGMC2(Result result, Map<String, String> keys) {
				if(result.isSuccess()) {
					String key = keys.get("key");
					String iv = keys.get("iv");
					
					if(TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
						listener.onGetCipherOption(false);
					} else {
						option = new CipherOption(CIPHER_ALGORITHM, key, iv);
						listener.onGetCipherOption(true);
					}
				} else {
					listener.onGetCipherOption(false);
				}
			}
		} , true);
	}

	private interface GetCipherOptionListener {
		void onGetCipherOption(boolean success);
	}
	
	/**
	 * Parses json and turns each object in the named array into a profile, skipping entries that
	 * are not objects. It returns null when json fails to parse or the array is missing, and an
	 * empty list for an empty array, so callers can tell a parse failure from no entries. Example:
	 * {"buddies":[{...},5]} yields a one-element list.
	 */
	private List<EveryZalvovanProfile> loadJson(String json, String arrayFiedName) {
		JSONObject rootJsonObject;
		try {
			rootJsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		List<EveryZalvovanProfile> list = new ArrayList<EveryZalvovanProfile>();
		
		JSONArray jsonArray = rootJsonObject.optJSONArray(arrayFiedName);
		if(jsonArray != null) {
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.optJSONObject(i);
				if (jObject != null) {
					EveryZalvovanProfile profile = new EveryZalvovanProfile(jObject);
					list.add(profile);
				}
			}
			
			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * Fetches the encrypted buddy list, decrypts it with option and parses "buddies". An empty
	 * list is reported as success with two empty lists and no game-server call; otherwise the
	 * profiles go to requestProfiles keyed by id. Every failure reports two empty lists, never
	 * null.
	 */
	private void requestGetBuddyList(final RequestFriendsListener requestFriendsListener) {
		final String url = SessionImpl.getInstance().getUrl("communityUrl");
		List<String> cookies = getRequestCookie();
		final String gameCode = Configuration.getGameCode();
		
		EveryZalvovanNetwork.getBuddyList(url, option, cookies, gameCode, new HttpAsyncTask.HttpAsyncTaskListener(){
			@Override
			public void onReceive(Result result, String body) {
				if(result.isSuccess()) {
					String json = null;
					
					try {
						// The body is encrypted with the cached option; any exception from
						// decryption, such as a bad key, is reported with code 65538 and the raw
						// body.
						json = SimpleCrypto.decrypt(body, option);
					} catch (Exception e) {
						e.printStackTrace();
						Result failToDecrypt = new Result(65538, "Fail to decrypt: " + body);
						responseRequestFriends(requestFriendsListener, failToDecrypt, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());
						
						return;
					}
					
					List<EveryZalvovanProfile> list = loadJson(json, "buddies");
					if(list == null) {
						Result failToParse = new Result(65538, "Fail to parse profile list: " + json);
						responseRequestFriends(requestFriendsListener, failToParse, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
						return;
					}
					
					if(list.size()==0) {
						Result successResult = new Result(0, "Success");
						List<EveryZalvovanProfile> everyZalvovanProfileList = new ArrayList<EveryZalvovanProfile>();
						List<EveryZalvovanProfile> buddyList = new ArrayList<EveryZalvovanProfile>();
						responseRequestFriends(requestFriendsListener, successResult, everyZalvovanProfileList, buddyList);
						return;
					}
					
					// Keyed by EveryZalvovan id, so a duplicate id keeps the last profile and is
					// looked up and split only once.
					Map<String,EveryZalvovanProfile> everyZalvovanIdAndProfileMap = new HashMap<String, EveryZalvovan.EveryZalvovanProfile>();
					for(EveryZalvovanProfile p : list) {
						everyZalvovanIdAndProfileMap.put(p.getEveryZalvovanID(), p);
					}
					
					requestProfiles(everyZalvovanIdAndProfileMap, requestFriendsListener);
				} else {
					responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
				}
				
			}
		});
	}
	
	/**
	 * Needs a channel id, which a completed sign-in provides; without one it fails at once with
	 * code 196609 and sends no request. The cipher option is fetched on the first call and reused
	 * afterwards.
	 */
	public void requestFriends(Context context, final RequestFriendsListener requestFriendsListener) {
		String cn = SessionImpl.getInstance().getChannelID(Channel.EveryZalvovan);

		if(cn == null || cn.length() == 0) {
			Log.i(TAG, "EveryZalvovan is not logined");
			responseRequestFriends(requestFriendsListener, new Result(196609, "EveryZalvovan is not logined"), new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
			return;
		}
		
		if(option == null) {
			getCipherOption(context, Configuration.getGameCode(), Configuration.getZone(), new GetCipherOptionListener() {
				@Override
				public void onGetCipherOption(boolean success) {
					if(success) {
						requestGetBuddyList(requestFriendsListener);
					} else {
						Result failToGetCipherOption = new Result(65538, "Fail to get security values.");
						responseRequestFriends(requestFriendsListener, failToGetCipherOption, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
					}
				}
			});
		} else {
			requestGetBuddyList(requestFriendsListener);
		}
	}
	
	/**
	 * Sends every buddy id to the auth server, which returns the players of this game with their
	 * player ids. Buddies found there get their player id set and go to the first list; the rest
	 * go to the second. The session activity must be set, since its application context is read
	 * here.
	 */
	private void requestProfiles(final Map<String,EveryZalvovanProfile> idAndProfileMap, final RequestFriendsListener requestFriendsListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = sessionImpl.getActivity();
		final String url = sessionImpl.getUrl("authUrl");
		final String deviceKey = sessionImpl.getDeviceKey();
		final String playerId = sessionImpl.getPlayerID();
		final String type = Channel.EveryZalvovan.getChannelCode();
		final String gameCode = Configuration.getGameCode();
		final String gameToken = sessionImpl.getGameToken();
		
		HttpAsyncTask.HttpAsyncTaskListener l = new HttpAsyncTask.HttpAsyncTaskListener() {			
			@Override
			public void onReceive(Result connResult, String body) {
				if(connResult.isSuccess()) {
					try {
						JSONObject json = new JSONObject(body);
						
						// The body's own resultCode is compared with 200; a missing code defaults
						// to -1 and takes the failure branch.
						int resultCode = json.optInt("resultCode", -1);
						String resultMessage = json.getString("resultMessage");
						
						if(HttpURLConnection.HTTP_OK == resultCode) {
							JSONObject resultData = json.getJSONObject("resultData");
							int count = resultData.optInt("count", -1);
							Log.i(TAG, "player count : " + count);
							
							JSONArray players = resultData.getJSONArray("players");
							
							List<EveryZalvovanProfile> budyList = new ArrayList<EveryZalvovanProfile>();
							List<EveryZalvovanProfile> everyZalvovanProfileList = new ArrayList<EveryZalvovanProfile>();
							// Maps channel user id to player id; players missing either id are
							// left out, so matching buddies count as plain buddies. Example: ids
							// {a,b} and players [{playerId:"p1", id:"a"}] put a, with player id
							// p1, in the first list and b in the second.
							Map<String, String> tempMap = new HashMap<String, String>();
							
							for(int i=0; i<players.length(); i++) {
								JSONObject player = players.getJSONObject(i);
								String pId = player.optString("playerId");
								String uId = player.optString(Channel.EveryZalvovan.getIdKey());
								
								if(TextUtils.isEmpty(pId) == false && TextUtils.isEmpty(uId) == false) {
									tempMap.put(uId, pId);
								}
							}
							
							// Buddies known to the game server play this game; the rest are plain buddies
							for(String key : idAndProfileMap.keySet()) {
								EveryZalvovanProfile profile = idAndProfileMap.get(key);
								if(tempMap.containsKey(key)) {
									profile.setPlayerID(tempMap.get(key));
									everyZalvovanProfileList.add(profile);
								} else {
									budyList.add(profile);
								}
							}
							
							Log.i(TAG, "everyZalvovanProfileList : " + everyZalvovanProfileList + "\nbudyList: " + budyList);						
							
							// Logs the count of plain buddies only; buddies who play this game are
							// not counted here.
							ZalvovanLog.getBuddyList(budyList.size(), 0, Channel.EveryZalvovan);
							Result successResult = new Result(0, "Success");
							responseRequestFriends(requestFriendsListener, successResult, everyZalvovanProfileList, budyList);
						} else {
							Result failResult = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
							responseRequestFriends(requestFriendsListener, failResult, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result failResult = new Result(196613, e.getMessage());
						responseRequestFriends(requestFriendsListener, failResult, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
					}
				} else {
					responseRequestFriends(requestFriendsListener, connResult, new ArrayList<EveryZalvovanProfile>(), new ArrayList<EveryZalvovanProfile>());						
				}
			}
		};
		
		List<String> userKeyList = new ArrayList<String>(idAndProfileMap.keySet());
		SessionNetwork.profiles(activity.getApplicationContext(), url, deviceKey, playerId, type, gameCode, userKeyList, gameToken, l);		
	}
	
	/**
	 * Single exit for friend results. A null listener drops the result with a warning. With a
	 * session activity the delivery is posted to the UI thread; without one it runs on the calling
	 * thread.
	 */
	private void responseRequestFriends(final RequestFriendsListener listener, final Result result, final List<EveryZalvovanProfile> appBuddyList, final List<EveryZalvovanProfile> buddyList) {
		if(listener == null) {
			Log.w(TAG, "listener is null");
			return;
		}
		
		Activity activity = SessionImpl.getInstance().getActivity();
		if(activity == null) {
			listener.onReceived(result, appBuddyList, buddyList);
		} else {
			activity.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					listener.onReceived(result, appBuddyList, buddyList);							
				}
			});
		}
	}
	
	/**
	 * Sends the encrypted channel id, decrypts the response, takes the first entry of "profiles"
	 * and sets its player id from Session. A missing, unparsable or empty list is reported as
	 * failure with an empty profile.
	 */
	private void requestGetProfile(final RequestMyProfileListener requestMyProfileListener) {
		final String url = SessionImpl.getInstance().getUrl("profileUrl");
		List<String> cookies = getRequestCookie();
		final String cn = SessionImpl.getInstance().getChannelID(Channel.EveryZalvovan);
		
		EveryZalvovanNetwork.getProfiles(url, option, cookies, cn, new HttpAsyncTask.HttpAsyncTaskListener(){
			@Override
			public void onReceive(Result result, String body) {
				if(result.isSuccess()) {
					String json = null;
					
					try {
						json = SimpleCrypto.decrypt(body, option);
					} catch (Exception e) {
						e.printStackTrace();
						Result failToDecrypt = new Result(65538, "Fail to decrypt: " + body);						
						responseRequestMyProfile(requestMyProfileListener, failToDecrypt, new EveryZalvovanProfile());
						return;
					}
					
					List<EveryZalvovanProfile> list = loadJson(json, "profiles");
					if(list == null || list.size()==0) {
						Result failToParse = new Result(65538, "Fail to parse profile: " + json);						
						responseRequestMyProfile(requestMyProfileListener, failToParse, new EveryZalvovanProfile());						
						return;
					}
					
					EveryZalvovanProfile profile = list.get(0);
					profile.setPlayerID(Session.getInstance().getPlayerID());
					
					responseRequestMyProfile(requestMyProfileListener, result, profile);
				} else {
					responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovanProfile());					
				}
				
			}
		});
	}
	
	/**
	 * Delivers a profile result with the same rules as responseRequestFriends: a null listener
	 * drops it, and a session activity moves delivery to the UI thread.
	 */
	private void responseRequestMyProfile(final RequestMyProfileListener listener, final Result result, final EveryZalvovanProfile everyZalvovanProfile) {
		if(listener == null) {
			Log.w(TAG, "listener is null");
			return;
		}
		
		Activity activity = SessionImpl.getInstance().getActivity();
		
		if(activity == null) {
			listener.onReceived(result, everyZalvovanProfile);
		} else {
			activity.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					listener.onReceived(result, everyZalvovanProfile);							
				}
			});
		}
	}
	
	/**
	 * Needs a channel id like requestFriends; when it is missing, the listener receives code
	 * 196609 and a null profile, while later failures deliver an empty EveryZalvovanProfile. The
	 * cipher option is fetched on the first call.
	 */
	public void requestMyProfile(Context context, final RequestMyProfileListener requestMyProfileListener) {
		String cn = SessionImpl.getInstance().getChannelID(Channel.EveryZalvovan);
		
		if(cn == null || cn.length() == 0) {
			Log.i(TAG, "EveryZalvovan is not logined");
			responseRequestMyProfile(requestMyProfileListener, new Result(196609, "EveryZalvovan is not logined"), null);
			return;
		}
		
		if(option == null) {
			getCipherOption(context, Configuration.getGameCode(), Configuration.getZone(), new GetCipherOptionListener() {
				@Override
				public void onGetCipherOption(boolean success) {
					if(success) {
						requestGetProfile(requestMyProfileListener);
					} else {
						Result failToGetCipherOption = new Result(65538, "Fail to get security values.");
						responseRequestMyProfile(requestMyProfileListener, failToGetCipherOption, new EveryZalvovanProfile());						
					}
				}
			});
		} else {
			requestGetProfile(requestMyProfileListener);
		}
	}
}
