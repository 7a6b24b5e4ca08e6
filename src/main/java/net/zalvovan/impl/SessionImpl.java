/*
 * Runs the SDK's single session. initialize fetches a map of server URLs and moves sessionStatus
 * to INITIALIZED. signIn posts player and device keys to the auth URL and keeps the returned game
 * token, cipher keys and player record. connectToChannel signs in to an account channel and
 * compares the server's channel and player mappings; conflicts come back as ChannelConnectOption
 * lists, which selectChannelConnectOption carries out later, linked by savedChannelIDAtForce. Busy
 * flags reject overlapping signIn and connectToChannel calls, and signIn calls made before
 * initialize finishes wait in a queue. setActivity must come before initialize, and listeners are
 * called on the activity's UI thread when one is set.
 */
package net.zalvovan.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.zalvovan.Channel;
import net.zalvovan.Cipher;
import net.zalvovan.CipherType;
import net.zalvovan.Configuration;
import net.zalvovan.Facebook;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.Session.ChannelConnectOption;
import net.zalvovan.Session.ChannelConnectOptionType;
import net.zalvovan.Session.SelectChannelConnectOptionListener;
import net.zalvovan.Session.SignInListener;
import net.zalvovan.attribution.AttributionNetwork;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.core.HttpAsyncTask.HttpAsyncTaskListener;
import net.zalvovan.customersupport.impl.CustomerSupportImpl;
import net.zalvovan.extension.ExtensionLibrary;
import net.zalvovan.extension.ExtensionLibraryContext;
import net.zalvovan.impl.SessionNetwork.SignInInfos;
import net.zalvovan.impl.log.LogManager;
import net.zalvovan.popup.impl.PopupImpl;
import net.zalvovan.push.impl.PushDataManager;
import net.zalvovan.push.impl.PushImpl;
import net.zalvovan.uiview.UiViewImpl;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

@SuppressLint("DefaultLocale")
public class SessionImpl {
	private static final String TAG = SessionImpl.class.getName();

	/**
	 * Keys that checkConstants requires in the constants map for the service code "netmarbles",
	 * which is the set initialize uses. If any one is missing, initialize logs every missing key,
	 * sets sessionStatus back to NONE and releases the queued signIn calls, which then fail.
	 * Adding a key here makes a constants response invalid unless it carries that key too.
	 */
	public static final String[] NETMARBLES_URLS = {
		"achievementViewUrl",
		"attributionUrl",
		"achievementUrl",
		"applicationSignUrl",
		"authUrl",
		"consultUrl",
		"couponUrl",
		"gameInfoUrl",
		"imageUploadServerUrl",
		"loginUrl",
		"logUrl",
		"marblePopUrl",
		"noticeUrl",
		"pushUrl",
		"reviewInfoUrl",
		"reviewUrl",
		"taskStatementUrl",
		"webviewUrl",
		"freeChargeUrl",
		"cafeUrl",
		"latencyUrl",
		"columbusPushUrl"
	};
	/**
	 * Keys required when checkConstants is given the service code "security". initialize checks
	 * only the "netmarbles" set, so these are enforced only for callers that pass "security".
	 */
	public static final String[] SECURITY_URLS = {
		"iv",
		"key",
		"salt"
	};

	/**
	 * Operate types handed to the three-argument updatePush. removeWorld sends the delete type,
	 * and the two-argument overload always sends the update type.
	 */
	final static public String NM_PUSH_OPERATE_TYPE_DELETE = "D";
	final static public String NM_PUSH_OPERATE_TYPE_UPDATE = "U";	//default

	/**
	 * Request codes that onActivityResult compares to route a finished activity to
	 * EveryZalvovanImpl, KakaoImpl or NaverImpl. A result that arrives with any other code does
	 * not reach these helpers through this class.
	 */
	final private int REQUEST_CODE_EVERYNETMARBLE_LOGIN = 20140724;
	final private int REQUEST_CODE_KAKAO_DEFAULT_ACTIVITY_CODE = 17797;
	final private int REQUEST_CODE_NAVER_LOGIN = 20141210;

	/**
	 * Written by setActivity and read from many threads, hence volatile. It supplies the
	 * application context, is the parent of dialogs and toasts, and is used to post listener
	 * callbacks to the UI thread. initializeChannelImpl, the Facebook paths and the 401 branch of
	 * signIn use it without a null check, so it must be set before those run.
	 */
	private volatile Activity activity;

	/**
	 * Set by initialize from storage, or freshly generated, and replaced by resetSession,
	 * copyPlayerIDWithOTP and the forced connect options. Every auth request sends it, so it must
	 * be set before signIn or channelLoginByForce run.
	 */
	private String playerID;
	/**
	 * Non-empty only after a successful sign-in; null or empty is read throughout as not
	 * authenticated. It is assigned a value only in sign-in paths that read constants first, so
	 * code guarded by a non-empty token can call constants.get directly.
	 */
	private String gameToken;
	/**
	 * Comes from the sign-in response's resultData together with hmacInfoList, and both are
	 * cleared with the token by resetSession and copyPlayerIDWithOTP. getCipherData searches its
	 * keyInfos array.
	 */
	private JSONObject cipherKeyList;
	private JSONObject hmacInfoList;
	/**
	 * The "player" object at the top level of the sign-in response, not inside resultData. Its
	 * channel ID fields, keyed by Channel.getIdKey, drive checkChannelInformation and
	 * checkChannelAutoSignIn, and its gameRegion and joinedCountryCode are persisted.
	 */
	private JSONObject player;

	/**
	 * Name-to-URL map from getGMC2, assigned in the initialize callback and null until then.
	 * getUrl allows for null, but requestPlayerInfoByChannelID, the forced-connect methods,
	 * setChannelId and signIn call constants.get directly, so they need a completed initialize.
	 */
	private Map<String, String> constants;

	/**
	 * Pool for logging and lookups: 8 core threads and up to 32, idle extra threads end after 20
	 * seconds, and at most 128 tasks can wait. getThreadPool builds a new executor on the same
	 * queue if this one has terminated; initAdvertisingId and sendAppLaunch use the field
	 * directly.
	 */
	private ThreadPoolExecutor threadPool = null;
	private ArrayBlockingQueue<Runnable> blockingQueue = null;

	/**
	 * Null until getExtentionLibrary finds the app's R.xml class. After that it holds one instance
	 * for each loadable nmextensionlibrary resource, and each instance is told onSignIn after
	 * every successful sign-in.
	 */
	private List<ExtensionLibrary> extensionLibraryList;
	/** The plug-ins of res/xml/nmplugin.xml (the newer generation's IRequest), told of the session's events. */
	private final List<IRequest> plugins = new CopyOnWriteArrayList<IRequest>();
	/** The deep-link host of each plug-in that takes deep links (nmplugin.xml's host attribute). */
	private final Map<IRequest, String> pluginHosts = new java.util.concurrent.ConcurrentHashMap<IRequest, String>();

	/**
	 * Set by signIn when any channel's server ID differs from the stored one. channelLoginByForce
	 * reads it once, in the update case, to run a channel auto sign-in before mapping, and then
	 * clears it.
	 */
	private boolean isProceedAutoChannelSignIn;

	private volatile boolean isBackGround	= false;//현재 포그라운드인지 백그라운드인지 판단
	private volatile boolean isCalledSignIn = false;	//signIn 처리 중이면 true
	/**
	 * Rejects a second connectToChannel while one is running. It is cleared by responseOnConnect
	 * on every result, by the wrapper around an IChannel sign-in, and by onResume when a WeChat
	 * connect was pending.
	 */
	private volatile boolean isCalledConnectToChannel = false;
	private volatile boolean isCalledConnectToChannelWeChat = false; //wechat인증 시 호출처리관련 true
	/**
	 * signIn calls deferred while initialize runs; each entry calls signIn again with isQueue
	 * true. The getGMC2 callback drains it on success, on failure and when required URLs are
	 * missing, so every queued listener is answered once.
	 */
	private volatile Queue<Runnable> queue = new LinkedList<Runnable>();
	/**
	 * Moves from NONE to INITIALIZING when initialize starts, then to INITIALIZED when a complete
	 * constants map arrives, or back to NONE otherwise. checkSessionStatus compares against these
	 * stages to queue, fail or run a signIn.
	 */
	private volatile SessionStatus sessionStatus = SessionStatus.NONE;
	/**
	 * The app's listener for channel auto sign-in results. setChannelSignInListener sets or clears
	 * it, and responseChannelSignIn calls it.
	 */
	private volatile Session.ChannelSignInListener channelSignInListener;
	private volatile Session.ChannelSignInListener selectChannelConnectOptionChannelSignInListener;	//채널 연결 옵션 선택 중 자동 로그인 결과를 받기 위한 listener

	private boolean isSendOtherBroadcastReceiver = false;

	/**
	 * Compared in channelLoginByForce with the chosen option's channel ID.
	 * channelIDMappedNoPlayerID and bothChannelIDsMappedPlayerIDs set it to the channel ID already
	 * on the current player, so an option carrying that same ID is treated as keeping the current
	 * link. Every forced path resets it to null.
	 */
	private String savedChannelIDAtForce;		//강제 로그인 (채널계정 중복처리)시 저장해 둔다.
	/**
	 * Private so that only the holder creates the instance; the pool and its bounded queue are
	 * built once here.
	 */
	private SessionImpl()
	{
		blockingQueue = new ArrayBlockingQueue<Runnable>(128);
		threadPool = new ThreadPoolExecutor(8, 32, 20, TimeUnit.SECONDS, blockingQueue);
	}

	/**
	 * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
	 * and class initialization makes that creation happen only once across threads.
	 */
	private static class SessionImplHolder {
		static final SessionImpl instance = new SessionImpl();
	}

	public static SessionImpl getInstance() {
		return SessionImplHolder.instance;
	}

	/**
	 * background 체크
	 */
	public void onStop()
	{
		// Plug-ins hear of the stop first, then the QQ and CO helpers when their SDKs are present.
		for (IRequest plugin : plugins) {
			plugin.onStop();
		}
		if(Utils.checkSDK(Channel.QQ)){
			MSDKImpl.getInstance().onStop();
		}
		if(Utils.checkSDK(Channel.CO)){
			COImpl.getInstance().onStop();
		}
		// getRunningTasks(1) returns at most the top task. If that task's top activity belongs to
		// another package, the app counts as backgrounded, and the flag makes onResume log
		// foreGround once. If the top task is still this app, for example another of its own
		// activities, nothing is logged.
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() != 0) {
			String packageName = taskInfo.get(0).topActivity.getPackageName();
			Log.d(TAG, "onStop. packageName : " + packageName);
			if (!packageName.equals(getApplicationContext().getPackageName())) {
				isBackGround = true;
				ZalvovanLog.backGround();
			}
		} else {
			Log.d(TAG, "onStop. taskInfo is null or empty");
		}
	}

	/**
	 * Passes the pause on, then refreshes the game token at the auth URL when signed in. The
	 * refresh result is only logged, so a failed refresh leaves gameToken as it was and the next
	 * pause tries again.
	 */
	public void onPause()
	{
		for (IRequest plugin : plugins) {
			plugin.onPause();
		}
		if(Utils.checkSDK(Channel.QQ)){
			MSDKImpl.getInstance().onPause();
		}
		if(Utils.checkSDK(Channel.CO)){
			COImpl.getInstance().onPause();
		}		

		//gametoken이 있을때만 통신처리, 추가적으로 gametoken이 획득 되지 않았을 경우 무시처리
		if (TextUtils.isEmpty(gameToken) == false) {
			// constants cannot be null here, because a non-empty gameToken is only ever set after
			// constants were read in a sign-in path.
			String authToken = constants.get("authUrl");
			if (TextUtils.isEmpty(authToken) == false) {
				String deviceKey = getDeviceKey();
				String gameCode = Configuration.getGameCode();

				HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
					@Override
					public void onReceive(Result result, String response) {
						if (result.isSuccess() == true) {
							Log.d(TAG, "refresh gameToken is succeed");
						}
					}
				};

				SessionNetwork.refresh(getApplicationContext(), authToken, deviceKey, playerID, gameCode, gameToken, listener);
			}
		}
	}

	/**
	 * Passes the resume to the plug-ins and UI kits, then reapplies the stored language, because
	 * the process locale may have been changed while the app was paused.
	 */
	public void onResume()
	{
		for (IRequest plugin : plugins) {
			plugin.onResume();
		}
		UiViewImpl.getInstance().onResume();	
		CustomerSupportImpl.getInstance().onResume();
		PopupImpl.getInstance().onResume();
		// Both flags set means a WeChat connect was started. Clearing them here means the next
		// connectToChannel is not rejected as already running, even if the WeChat reply has not
		// arrived.
		if (isCalledConnectToChannelWeChat == true && isCalledConnectToChannel == true) {
			Log.v(TAG, "set defulat : isCalledConnectToChannel");
			isCalledConnectToChannel = false;
			isCalledConnectToChannelWeChat = false;
		}
		setLanguage();

		if(Utils.checkSDK(Channel.QQ)){
			MSDKImpl.getInstance().onResume();
		}
		
		if(Utils.checkSDK(Channel.CO)){
			COImpl.getInstance().onResume();
		}			

		// isBackGround is set only by onStop when another package was on top, so foreGround is
		// logged once per trip to the background.
		if(isBackGround)
		{
			ZalvovanLog.foreGround();
			isBackGround = false;
		}
	}

	/**
	 * Reapplies the language because a configuration change can bring the system locale back into
	 * the resources.
	 */
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		for (IRequest plugin : plugins) {
			plugin.onConfigurationChanged(newConfig);
		}
		UiViewImpl.getInstance().onConfigurationChanged(newConfig);
		CustomerSupportImpl.getInstance().onConfigurationChanged(newConfig);
		PopupImpl.getInstance().onConfigurationChanged(newConfig);
		setLanguage();
	}

	/**
	 * Plug-ins are told first, then the popup, customer support and UI kits, then the SDK helpers
	 * that are present.
	 */
	public void onDestroy() {
		for (IRequest plugin : plugins) {
			plugin.onDestroy();
		}
		PopupImpl.getInstance().onDestroy();
		CustomerSupportImpl.getInstance().onDestroy();
		UiViewImpl.getInstance().onDestroy();
		if(Utils.checkSDK(Channel.QQ)){
			MSDKImpl.getInstance().onDestroy();
		}
		if(Utils.checkSDK(Channel.CO)){
			COImpl.getInstance().onDestroy();
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (IRequest plugin : plugins) {
			plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Plug-ins receive every result. The Facebook session and the QQ and CO helpers also receive
	 * every code when their SDKs exist, while GooglePlusImpl, EveryZalvovanImpl, NaverImpl and
	 * KakaoImpl receive only their own request codes. Customer support is matched on the result
	 * code rather than the request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IRequest plugin : plugins) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
		Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
		if(requestCode == 20140709) {
			GooglePlusImpl.getInstance().onActivityResult(requestCode, resultCode, data);			
		}

		if (requestCode == REQUEST_CODE_EVERYNETMARBLE_LOGIN) {
			EveryZalvovanImpl.getInstance().onActivityResult(getApplicationContext(), requestCode, resultCode, data);
		}

		if (requestCode == REQUEST_CODE_NAVER_LOGIN) {
			NaverImpl.getInstance().onActivityResult(getApplicationContext(), requestCode, resultCode, data);
		}

		if (Utils.checkSDK(Channel.Facebook)) {
			com.facebook.Session activeSession = com.facebook.Session.getActiveSession();
			if (activeSession != null) {
				activeSession.onActivityResult(activity, requestCode, resultCode, data);
			}
		}

		if (Utils.checkSDK(Channel.QQ)) {
			MSDKImpl.getInstance().onActivityResult(requestCode, resultCode, data);
		}

		if(Utils.checkSDK(Channel.CO)){
			COImpl.getInstance().onActivityResult(requestCode, resultCode, data);
		}			

		if (requestCode == REQUEST_CODE_KAKAO_DEFAULT_ACTIVITY_CODE) {
			if (Utils.checkSDK(Channel.Kakao)) {
				KakaoImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
			}
		}

		if (resultCode == 20140407) {
			CustomerSupportImpl.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * A null listener clears the stored one, and anything else replaces it. Only channel auto
	 * sign-in results reach it.
	 */
	public void setChannelSignInListener(Session.ChannelSignInListener listener) {
		Log.v(TAG, "setChannelSignInListener. channelSignInListener : " + listener);
		if (listener == null) {
			Log.v(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");
			if (channelSignInListener == null) {
				Log.v(TAG, "saved channelSignInListener is null");
			} else {
				channelSignInListener = null;
				Log.v(TAG, "saved channelSignInListener is removed");
			}
		} else {
			Log.v(TAG, "previous channelSignInListener : " + listener);
			channelSignInListener = listener;
			Log.v(TAG, "after channelSignInListener : " + listener);
			Log.v(TAG, "setChannelSignInListener was set");
		}
	}
	
	/**
	 * Sends the launch event at most once per install. The flag is checked first and written only
	 * after the server reports success, so a failed send is retried on a later call.
	 */
	public synchronized void sendAppLaunch() {
		Log.v(TAG, "sendAppLaunch. start");
		boolean sendLaunch = SessionDataManager.getSendLaunch(getApplicationContext());
		if (sendLaunch == true) {
			Log.v(TAG, "try to sendAppLaunch. but alreay sent");
			return;
		}
		final String gameCode = Configuration.getGameCode(); 
		
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Built on the pool thread, so playerID is read when the task runs, not when
				// sendAppLaunch was called.
				AttributionNetwork.AttributionData data = new AttributionNetwork.AttributionData();
				data.deviceKey = Utils.getAndroidID(getApplicationContext());
				data.gameCode = gameCode;
				data.platformAdId = Utils.getAdvertisingId(getApplicationContext());
				data.channelUserId = playerID;
				
				HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
					@Override
					public void onReceive(Result result, String response) {
						Log.d(TAG, "launch onReceived result : " + result + ", response : " + response);
						if (result.isSuccess() == true) {
							// The launch flag and the launch log are recorded only on success; on
							// failure nothing is stored.
							SessionDataManager.setSendLaunch(getApplicationContext(), true);
							ZalvovanLog.launch(getApplicationContext(), gameCode);
						}
					}
				};
				
				String attributionUrl = getUrl("attributionUrl");
				AttributionNetwork.launch(getApplicationContext(), attributionUrl, data, listener);
			}
		});
	}
	
	/**
	 * Sends the install event only for a saved ad key made of digits. An empty or null key, or one
	 * like "12a", returns without sending. A digit string larger than Integer.MAX_VALUE, such as
	 * "3000000000", still passes isDigitsOnly, and Integer.valueOf then throws
	 * NumberFormatException.
	 */
	public synchronized void sendInstall() {
		Log.v(TAG, "sendInstall. start");
		String savedAdKey = SessionDataManager.getAdKey(getApplicationContext());
		if (TextUtils.isEmpty(savedAdKey) == true) {
			Log.v(TAG, "try to sendInstall. but adKey is null. return");
			return;
		}
		
		if (TextUtils.isDigitsOnly(savedAdKey) == false) {
			Log.w(TAG, "try to sendInstall. but adKey is not digit. return");
			return;
		}
		
		int adKey = Integer.valueOf(savedAdKey);
		String gameCode = Configuration.getGameCode();
		ZalvovanLog.install(getApplicationContext(), adKey, gameCode);
	}

	/**
	 * Builds one JSON object with a key for every Channel value, keyed by channel code; channels
	 * without an ID map to an empty string. Because getChannelID returns null while gameToken is
	 * null, every value is "" before sign-in, even when IDs are stored.
	 */
	public String getChanneluserIDJsonString() {
		JSONObject resultObj = new JSONObject();
		Channel[] channels = Channel.values();
		for (Channel channel : channels) {
			makeChannelUserIDJsonObject(resultObj, channel);
		}
		Log.v(TAG, "getChanneluserIDJsonString : " + resultObj);
		return resultObj.toString();
	}

	/**
	 * Returns null for a null type, before sign-in, or when no key entry matches.
	 */
	public Cipher getCipherData(CipherType cipherType) {
		if (cipherType == null) {
			Log.e(TAG, "cipherType is null");
			return null;
		}
		return getCipherDataAtCipherKeyList(cipherType);
	}

	/**
	 * Uses the activity's application context when an activity is set, otherwise the context held
	 * by Configuration.
	 */
	public Context getApplicationContext() {
		if (activity != null) {
			return activity.getApplicationContext();
		}
		return Configuration.getContext();
	}

	public String getPlayerID() {
		return playerID;
	}

	/**
	 * Returns null both before the constants arrive and for a name the map lacks, so callers must
	 * handle null.
	 */
	public String getUrl(String name) {
		if (constants != null && constants.containsKey(name) == true) {
			return constants.get(name);
		}
		return null;
	}
	
	public String getGameToken() {
		return gameToken;
	}
	
	public String getDefaultLocale() {
		return SessionDataManager.getDefaultLanguage(getApplicationContext());
	}

	public String getCountryCode() {
		return SessionDataManager.getCountryCode(getApplicationContext());
	}
	
	public String getClientIP() {
		return SessionDataManager.getClientIP(getApplicationContext());
	}
	
	/**
	 * 지역코드
	 */
	public String getRegion() {
		return SessionDataManager.getRegion(getApplicationContext());
	}
	
	/**
	 * 가입한 국가 코드 : 인증 시 서버에서 받는 값
	 */
	public String getJoinedCountryCode() {
		return SessionDataManager.getJoinedCountryCode(getApplicationContext());
	}
	
	public String getWorld() {
		return SessionDataManager.getWorld(getApplicationContext());
	}

	public String getTrackingID() {
		return SessionDataManager.getTrackingID(getApplicationContext());
	}
	
	public String getPlatformADID() {
		return SessionDataManager.getAdvertisingID(getApplicationContext());
	}
	
	public JSONObject getPlayer()
	{
		return player;
	}
	
	/**
	 * Builds a new map on each call from the current locale, stored session data and device facts.
	 * Several values may be null, such as NMPlayerID before initialize or NMWorld when no world is
	 * set. NS_Lang and NMLanguage hold the same string, as do NS_Region and NMRegion.
	 * NMChannelUserID holds the JSON text from getChanneluserIDJsonString.
	 */
	public Map<String, String> getZalvovanSDeviceInfo()
	{
		Map<String, String> map = new HashMap<String, String>();
		String ns_lang = Locale.getDefault().toString();
		String ns_region = getRegion();
		map.put("NS_Lang", ns_lang);
		map.put("NS_Region", ns_region);
		map.put("NMLanguage", ns_lang);
		map.put("NMDeviceLanguage", getDefaultLocale());
		map.put("NMRegion", ns_region);
		map.put("NMOSVersion", android.os.Build.VERSION.RELEASE);
		map.put("NMPlatform", "Android");
		map.put("NMSDKVersion", Configuration.getSDKVersion());
		map.put("NMPlayerID", getPlayerID());
		map.put("NMCountryCode", getCountryCode());
		map.put("NMJoinedCountryCode", getJoinedCountryCode());
		map.put("NMTimeZone", Utils.getTimeZoneOnLog());
		map.put("NMMarketType", Configuration.getMarket());
		map.put("NMGameCode", Configuration.getGameCode());
		map.put("NMChannelUserID", getChanneluserIDJsonString());
		map.put("NMDeviceModel", Utils.getDeviceModelName());
		map.put("NMWorld", getWorld());
		map.put("NMLocalizedLevel", Configuration.getLocalizedLevel());
		Context context = getApplicationContext();
		map.put("NMDeviceKey", Utils.getAndroidID(context));
		map.put("NMScreenSize", Utils.getScreenSize(context));
		map.put("NMNetworkStatus", Utils.getNetwork(context));
		return map;
	}
	
	/**
	 * The cookies the SDK's web pages get: the device info and the game token.
	 */
	public Map<String, String> getCommonCookies() {
		// getZalvovanSDeviceInfo returns a fresh map, so adding the token never changes another
		// caller's map. The token value is null before sign-in.
		Map<String, String> cookies = getZalvovanSDeviceInfo();
		cookies.put("NMGameToken", getGameToken());
		return cookies;
	}

	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Returns the stored device key, creating and storing one on first use. With fixed IDs
	 * configured it is the fixed key from Utils; otherwise it is a random UUID with the dashes
	 * removed and upper-cased, so 36 characters minus 4 dashes give 32 hex digits.
	 */
	public String getDeviceKey() {
		String deviceKey = SessionDataManager.getDeviceKey(getApplicationContext());
		if (TextUtils.isEmpty(deviceKey) == true) {
			if (Configuration.getUseFixedPlayerID() == true) {
				deviceKey = Utils.getFixedDeviceKey(getApplicationContext());
				SessionDataManager.setDeviceKey(getApplicationContext(), deviceKey);
				Log.d(TAG, "fixedDeviceKey generate : " + deviceKey);
			} else {
				deviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
				SessionDataManager.setDeviceKey(getApplicationContext(), deviceKey);
				Log.d(TAG, "deviceKey generate : " + deviceKey);
			}
		}
		return deviceKey;
	}
	
	public SessionStatus getStatus() {
		return sessionStatus;	
	}
	
	public Queue<Runnable> getQueue() {
		return queue;
	}

	/**
	 * Rebuilds the executor if it has terminated, with the same pool sizes and the same waiting
	 * queue, so tasks submitted later still run.
	 */
	public ThreadPoolExecutor getThreadPool() {
		if (threadPool.isTerminated() == true) {
			threadPool = null;
			threadPool = new ThreadPoolExecutor(8, 32, 20, TimeUnit.SECONDS, blockingQueue);
		}
		return threadPool;
	}

	/**
	 * Hides stored channel IDs until sign-in: with no gameToken it returns null even if an ID was
	 * saved earlier.
	 */
	public String getChannelID(Channel channel) {
		String result;
		if (gameToken == null) {
			Log.v(TAG, "getChannelID. Not SignIn . return null : " + channel);
			result = null;
		} else {
			result = SessionDataManager.getChannelID(getApplicationContext(), channel);
		}
		return result;
	}
	
	public String getChannelToken(Channel channel) {
		return SessionDataManager.getChannelToken(getApplicationContext(), channel);
	}

	public boolean isSendOtherBroadcastReceiver() {
		return isSendOtherBroadcastReceiver;
	}

	/**
	 * Captures the world before clearing it, so the removal log names it. It then sends a push
	 * delete for the current player and token and clears the stored world. With no saved world,
	 * nothing is sent.
	 */
	public void removeWorld() {
		final String savedWorld = SessionDataManager.getWorld(getApplicationContext());
		if (TextUtils.isEmpty(savedWorld) == true) {
			Log.v(TAG, "worldID is null");
			return;
		}
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ZalvovanLog.sendRemoveWorldLog(savedWorld);
			}
		});
		updatePush(playerID, gameToken, NM_PUSH_OPERATE_TYPE_DELETE);
		SessionDataManager.setWorld(getApplicationContext(), null);
	}

	public void setLanguage() {
		Log.v(TAG, "setLanguage");

		if (activity == null) {
			Log.e(TAG, "activity is null");
			return;
		}

		// The language the user chose wins; the device language recorded at initialize is the
		// fallback.
		String language = SessionDataManager.getLanguage(getApplicationContext());
		if (TextUtils.isEmpty(language) == true) {
			language = SessionDataManager.getDefaultLanguage(getApplicationContext());
		}
		
		if (TextUtils.isEmpty(language) == true) {
			Log.v(TAG, "language is null or empty");
			return;
		}
		
		// Accepts forms such as "ko", "ko-KR" or "ko_kr". Dashes become underscores, and "ko_kr"
		// splits into ["ko","kr"], which gives Locale("ko","KR").
		language = language.replace("-", "_");
		Log.v(TAG, "language  : " + language);
		String[] split = language.split("_");

		Locale locale = null;
		// A value with three or more parts, such as "zh_Hant_TW", leaves locale null, so the
		// current default locale is used below.
		if (1 == split.length) {
			//ko
			locale = new Locale(split[0]);
		} else if (2 == split.length) {
			//ko-KR
			locale = new Locale(split[0], split[1].toUpperCase(Locale.getDefault()));
		} else {
			Log.v(TAG, "split.length : " + split.length);
			Log.e(TAG, "error occured");
		}

		if (locale == null) {
			Log.d(TAG, "locale is null. set default.");
			locale = Locale.getDefault();
		}

		Log.v(TAG, "get Language : " + locale.getLanguage());
		Log.v(TAG, "get Country : " + locale.getCountry());

		//같은 language인 경우 refresh 처리 안함.
		String defaultLocale = Locale.getDefault().toString();
		// Compares the default locale's text, such as "ko_KR", with the normalized string,
		// ignoring case. If they are equal, nothing changes and no push update is sent. A
		// three-part value never equals the default, so the default locale is reapplied to the
		// resources in that case.
		if (defaultLocale.equalsIgnoreCase(language) == true) {
			Log.v(TAG, "Equal locale return.");
			return;
		}

		// Sets both the JVM default and the activity's resources. The Configuration object from
		// the application resources is changed in place before it is passed to
		// updateConfiguration.
		Locale.setDefault(locale);
		android.content.res.Configuration config = getApplicationContext().getResources().getConfiguration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
		Log.v(TAG, "Locale.getDefault().toString() : " + Locale.getDefault());

		//set language이후 push서버에 정보 갱신
		if (TextUtils.isEmpty(playerID) == true) {
			Log.v(TAG, "playerID is null or empty");
			return;
		}
		
		if (TextUtils.isEmpty(gameToken) == true) {
			Log.v(TAG, "gameToken is null or empty");
			return;
		}
		
		// The push info is refreshed after a language change only when both a player ID and a
		// token exist.
		updatePush(playerID, gameToken);
	}

	/**
	 * Must follow setActivity, because initializeChannelImpl uses the activity. It loads or
	 * creates the player ID, prepares the channel helpers, loads extension libraries and plug-ins,
	 * then asks getGMC2 for the constants. Everything that needs the URLs waits for that callback.
	 */
	public void initialize() {
		playerID = checkPlayerID();
		initializeChannelImpl();
		initAdvertisingId();	//광고 id는 비동기 처리
		getExtentionLibrary();
		// getPlugins returns early once plugins is non-empty, so calling initialize again loads no
		// duplicates. ChannelManager is added after it, so plugins is never empty after the first
		// call.
		getPlugins();
		if (plugins.contains(ChannelManager.getInstance()) == false) {
			plugins.add(ChannelManager.getInstance());
		}
		// Every plug-in, ChannelManager included, hears of the new session before the constants
		// request is sent.
		for (IRequest plugin : plugins) {
			plugin.onCreatedSession();
		}

		//constants 서버 통신
		String gameCode = Configuration.getGameCode();
		String zone = Configuration.getZone();
		SessionNetwork.GetGMC2Listener listener = new SessionNetwork.GetGMC2Listener() {
			@Override
			public void onGetGMC2(Result result, Map<String, String> map) {
				Log.v(TAG, "onGetGMC2" + result);
				if (result.isSuccess() == true) {
					constants = map;
					Log.v(TAG, "get saved contants, check required urls");
					// All NETMARBLES_URLS keys must be present. On a miss the queue is drained
					// here, and each queued signIn then fails because the status is NONE.
					boolean isContainUrls = checkConstants(constants, "netmarbles");
					if (isContainUrls == false) {
						Log.e(TAG, "Initialize fail. Required Url is not contained");
						sessionStatus = SessionStatus.NONE;
						
						//for queue
						while (queue.peek() != null) {
							Log.d(TAG, "queue poll...");
							Runnable task = queue.poll();
							if (task != null) {
								task.run();
							}
						}
						return;
					}
				    // From here on the URLs are known, so the start-up steps that depend on them
				    // run before INITIALIZED is set: the install and launch events, the setting
				    // toasts, the localized level and the deferred Facebook app link.
				    UiViewImpl.getInstance().requestRewardApply(); 
					
					initializeSessionImpl();
					ZalvovanLog.gameStart();
					sendInstall();
					sendAppLaunch();
					notifySettingInfo();
					setLocalizedLevel();
					if (Utils.checkSDK(Channel.Facebook)) {
						FacebookImpl.getInstance().fetchDeferredAppLinkData();
					} else {
						Log.e(TAG, "try to fetchDeferredAppLinkData. but facebook SDK not found");
					}
					Log.v(TAG, "initialize succeed");
					// Set after the start-up steps and before the final drain, so queued signIn
					// calls pass checkSessionStatus and run in order on this callback's thread.
					sessionStatus = SessionStatus.INITIALIZED;
					for (IRequest plugin : plugins) {
						plugin.onInitializedSession();
					}
				} else {
					// A failed constants request leaves the session at NONE. The drain below then
					// fails every queued signIn, and a later signIn starts initialize again.
					sessionStatus = SessionStatus.NONE;
					Log.e(TAG, "Fail to get zalvovanS constants");
				}
				
				//for queue
				while (queue.peek() != null) {
					Log.d(TAG, "queue poll...");
					Runnable task = queue.poll();
					if (task != null) {
						task.run();
					}
				}
			}
		};

		// Set before the request, so a signIn arriving in the meantime is queued instead of
		// starting a second initialize.
		sessionStatus = SessionStatus.INITIALIZING;
		SessionNetwork.getGMC2(getApplicationContext(), gameCode, zone, listener, true);
		LogManager.getInstance().makeLogTimer();
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setSendOtherBroadcastReceiver(boolean isSendOtherBroadcastReceiver) {
		this.isSendOtherBroadcastReceiver = isSendOtherBroadcastReceiver;
	}
	
	/**
	 * An empty world clears the stored one and reinitializes popups, and no log is sent. A world
	 * over ten characters, such as "abcdefghijk", is dropped with only an error log. Otherwise the
	 * lowercase form is stored and logged.
	 */
	public void setWorld(final String world) {
		if (TextUtils.isEmpty(world) == true) {
			Log.i(TAG, "worldID is null");
			SessionDataManager.setWorld(getApplicationContext(), null);
			
			PopupImpl.getInstance().initialize();
			
			return;
		}

		if (world.length() > 10) {
			Log.e(TAG, "worldID's length can not be over 10");
			return;
		}
		final String lowerCaseWorld = world.toLowerCase();

		String savedWorld = SessionDataManager.getWorld(getApplicationContext());
		// A changed world is stored and, when signed in, push info and popups are refreshed. If
		// there is no player ID or token, the method returns early and the set-world log below is
		// not sent. When the world is unchanged, only the log is sent.
		if (lowerCaseWorld.equals(savedWorld) == false) {
			SessionDataManager.setWorld(getApplicationContext(), lowerCaseWorld);
			
			//set world  push & popup refresh
			if (TextUtils.isEmpty(playerID) == true) {
				Log.v(TAG, "playerID is null or empty");
				return;
			}
			
			if (TextUtils.isEmpty(gameToken) == true) {
				Log.v(TAG, "gameToken is null or empty");
				return;
			}
			updatePush(playerID, gameToken);
			
			PopupImpl.getInstance().initialize();
		}
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ZalvovanLog.sendSetWorldLog(lowerCaseWorld);
			}
		});
	}
	
	/**
	 * Checks the static OTP settings first: length 8 to 16, life cycle 180 to 86400, and history
	 * period at least 1. Sign-in is checked next. On every failure the listener gets an empty code
	 * and an empty history list, never null.
	 */
	public void issueOTP(final Session.IssueOTPListener listener) {		
		if(!(Session.OTP_LENGTH >= 8 && Session.OTP_LENGTH <= 16))
		{
			listener.onIssue(new Result(196610, "Session.OTP_LENGTH is invalid(8~16) : " + Session.OTP_LENGTH), 
					new String(), new ArrayList<Session.OTPAuthenticationHistory>());
			return;
		}
		
		if(!(Session.OTP_LIFE_CYCLE >= 180 && Session.OTP_LIFE_CYCLE <= 86400))
		{
			listener.onIssue(new Result(196610, "Session.OTP_LIFE_CYCLE is invalid(180 ~ 86400) : " + Session.OTP_LIFE_CYCLE), 
					new String(), new ArrayList<Session.OTPAuthenticationHistory>());
			return;
		}
		
		if(1 > Session.OTP_HISTORY_PERIOD)
		{
			listener.onIssue(new Result(196610, "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + Session.OTP_HISTORY_PERIOD), 
					new String(), new ArrayList<Session.OTPAuthenticationHistory>());
			return;
		}
		
		if (TextUtils.isEmpty(gameToken) == true) {
			Log.e(TAG, "Not authenticated");
			listener.onIssue(new Result(196609, "Not authenticated"), new String(), new ArrayList<Session.OTPAuthenticationHistory>());
			return;
		}
		
		// The HTTP result decides transport failure, and then the body's resultCode must be 200.
		// Success yields the issued code and one history entry per element of
		// otpAuthenticationHistories. Any other resultCode becomes 65538 carrying the server's
		// code and message, and unparsable JSON becomes 196613.
		HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				Log.d(TAG, "OTPIssue onReceived" + result + ", response : " + response);
				if (result.isSuccess() == false) {
					listener.onIssue(result, new String(), new ArrayList<Session.OTPAuthenticationHistory>());
				} else {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.optInt("resultCode", -1);
						String resultMessage = recieveJson.optString("resultMessage");
						if (200 == resultCode) {
							JSONObject resultData = recieveJson.getJSONObject("resultData");
							String otpCode = resultData.optString("otpCode");
							JSONArray opAuthenticationHistoriesArray = resultData.optJSONArray("otpAuthenticationHistories");
							List<Session.OTPAuthenticationHistory> otpAuthenticationHistories = new ArrayList<Session.OTPAuthenticationHistory>();
							
							for(int i=0 ; i<opAuthenticationHistoriesArray.length() ; i++)
							{
								JSONObject json = opAuthenticationHistoriesArray.getJSONObject(i);								
								String gameCode = json.optString("gameCode");
								String otpAuthPlayerId = json.optString("otpAuthPlayerId");
								String creationDate = json.optString("creationDate");
								otpAuthenticationHistories.add(new Session.OTPAuthenticationHistory(gameCode, otpAuthPlayerId, creationDate));
							}
							listener.onIssue(result, otpCode, otpAuthenticationHistories);
						} else {
							String message = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
							Result failResult = new Result(65538, message);
							listener.onIssue(failResult, new String(), new ArrayList<Session.OTPAuthenticationHistory>());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result failResult = new Result(196613, e.getMessage());
						listener.onIssue(failResult, new String(), new ArrayList<Session.OTPAuthenticationHistory>());						
					}
				}
			}
		};
		
		// Sends both the SDK device key and the Android ID; the Android ID goes in as nmDeviceKey.
		String authUrl = getUrl("authUrl");
		SessionNetwork.OTPIssueInfos otpIssueInfos = new SessionNetwork.OTPIssueInfos();
		otpIssueInfos.playerId = playerID;
		otpIssueInfos.deviceKey = getDeviceKey();
		otpIssueInfos.gameCode = Configuration.getGameCode();
		otpIssueInfos.gameToken = gameToken;		
		otpIssueInfos.otpLength = Session.OTP_LENGTH;
		otpIssueInfos.otpLifeCycle = Session.OTP_LIFE_CYCLE;
		otpIssueInfos.period = Session.OTP_HISTORY_PERIOD;
		otpIssueInfos.nmDeviceKey = Utils.getAndroidID(getApplicationContext());
		SessionNetwork.otpIssue(authUrl, otpIssueInfos, httpListener);	
	}
	
	/**
	 * Checks, in order, the history period, sign-in, and then the OTP itself. The OTP must be 8 to
	 * 16 characters and match the alphanumeric pattern, so "AB12cd34" passes while "AB12-cd34" has
	 * the right length but fails the pattern. All three OTP checks return 393217.
	 */
	public void requestOTPInfo(String OTP, final Session.RequestOTPInfoListener listener) {

		if(1 > Session.OTP_HISTORY_PERIOD)
		{
			listener.onReceived(new Result(196610, "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + Session.OTP_HISTORY_PERIOD), 
								new Session.OTPInfo(), new Session.RestrictOTPInput());
			return;
		}

		if (TextUtils.isEmpty(gameToken) == true) {
			Log.e(TAG, "Not authenticated");
			listener.onReceived(new Result(196609, "Not authenticated"), new Session.OTPInfo(), new Session.RestrictOTPInput());
			return;
		}
		
		if (TextUtils.isEmpty(OTP) == true) {
			listener.onReceived(new Result(393217, "wrong OTP(null or empty)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
			return;
		}
		
		final String otp = OTP;
		
		if(!(otp.length() >= 8 && otp.length() <= 16))
		{
			listener.onReceived(new Result(393217, "wrong OTP(length)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
			
			return;
		}

		if(!Pattern.matches("^[a-zA-Z0-9]{8,16}", otp))
		{
			listener.onReceived(new Result(393217, "wrong OTP(not maches)"), 
					new Session.OTPInfo(), new Session.RestrictOTPInput());

			return;
		}
		
		HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				Log.d(TAG, "OTPIssue onReceived" + result + ", response : " + response);
				if (result.isSuccess() == false) {
					listener.onReceived(result, new Session.OTPInfo(), new Session.RestrictOTPInput());
				} else {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.optInt("resultCode", -1);
						String resultMessage = recieveJson.optString("resultMessage");
						if (200 == resultCode) {
							JSONObject resultData = recieveJson.getJSONObject("resultData");
							// This local playerID shadows the field. The player the OTP belongs to
							// goes into OTPInfo, and the session's own player ID is not changed.
							String playerID = resultData.optString("playerId");
							String region = resultData.optString("gameRegion");
							JSONArray opAuthenticationHistoriesArray = resultData.optJSONArray("otpAuthenticationHistories");
							List<Session.OTPAuthenticationHistory> otpAuthenticationHistories = new ArrayList<Session.OTPAuthenticationHistory>();
							
							for(int i=0 ; i<opAuthenticationHistoriesArray.length() ; i++)
							{
								JSONObject json = opAuthenticationHistoriesArray.getJSONObject(i);								
								String gameCode = json.optString("gameCode");
								String otpAuthPlayerId = json.optString("otpAuthPlayerId");
								String creationDate = json.optString("creationDate");
								otpAuthenticationHistories.add(new Session.OTPAuthenticationHistory(gameCode, otpAuthPlayerId, creationDate));
							}
							
							Session.OTPInfo otpInfo = new Session.OTPInfo(otp, playerID, region, otpAuthenticationHistories);
							listener.onReceived(result, otpInfo, new Session.RestrictOTPInput());
						} else {
							String message = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
							Result failResult = null;
							
							// Server code 2001 carries a fail count and a retry time, which are
							// returned through RestrictOTPInput with 393219. Codes 404 and 1001
							// map to 393217, the same code as the local OTP format checks; 1002
							// maps to 393218; anything else maps to 65538.
							if(2001 == resultCode)
							{
								failResult = new Result(393219, message);
								
								JSONObject resultData = recieveJson.getJSONObject("resultData");
								int otpAuthenticationFailCount = resultData.optInt("otpAuthenticationFailCount", -1);
								String retryDatetime = resultData.optString("retryDatetime");
								
								Session.RestrictOTPInput restrictOTPInput = new Session.RestrictOTPInput(otpAuthenticationFailCount, retryDatetime);
								listener.onReceived(failResult, new Session.OTPInfo(), restrictOTPInput);
							}
							else
							{								
								if(404 == resultCode || 1001 == resultCode)
									failResult = new Result(393217, message);
								else if(1002 == resultCode)
									failResult = new Result(393218, message);
								else
									failResult = new Result(65538, message);

								listener.onReceived(failResult, new Session.OTPInfo(), new Session.RestrictOTPInput());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result failResult = new Result(196613, e.getMessage());
						listener.onReceived(failResult, new Session.OTPInfo(), new Session.RestrictOTPInput());						
					}
				}
			}
		};
		
		String authUrl = getUrl("authUrl");
		SessionNetwork.OTPRequestInfos OTPInfos = new SessionNetwork.OTPRequestInfos();
		OTPInfos.playerId = playerID;
		OTPInfos.deviceKey = getDeviceKey();
		OTPInfos.gameCode = Configuration.getGameCode();
		OTPInfos.gameToken = gameToken;
		OTPInfos.otpCode = otp;
		OTPInfos.period = Session.OTP_HISTORY_PERIOD;
		OTPInfos.nmDeviceKey = Utils.getAndroidID(getApplicationContext());
		SessionNetwork.requestOTPInfo(authUrl, OTPInfos, httpListener);
	}
	
	/**
	 * Runs the same OTP checks as requestOTPInfo except the history period. On success the session
	 * switches to the player the OTP names.
	 */
	public void copyPlayerIDWithOTP(String OTP, final Session.CopyPlayerIDWithOTPListener listener) {
		
		if (TextUtils.isEmpty(gameToken) == true) {
			Log.e(TAG, "Not authenticated");
			listener.onCopy(new Result(196609, "Not authenticated"), new Session.RestrictOTPInput());
			return;
		}
		
		if (TextUtils.isEmpty(OTP) == true) {
			listener.onCopy(new Result(393217, "wrong OTP(null or empty)"), new Session.RestrictOTPInput());
			return;
		}
		
		final String otp = OTP;
		
		if(!(otp.length() >= 8 && otp.length() <= 16))
		{
			listener.onCopy(new Result(393217, "wrong OTP(length)"), new Session.RestrictOTPInput());
			
			return;
		}

		if(!Pattern.matches("^[a-zA-Z0-9]{8,16}", otp))
		{
			listener.onCopy(new Result(393217, "wrong OTP(not maches)"), new Session.RestrictOTPInput());

			return;
		}
		
		HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				Log.d(TAG, "OTPVerify onReceived" + result + ", response : " + response);
				if (result.isSuccess() == false) {
					listener.onCopy(result, new Session.RestrictOTPInput());
				} else {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.optInt("resultCode", -1);
						String resultMessage = recieveJson.optString("resultMessage");
						if (200 == resultCode) {
							
							JSONObject resultData = recieveJson.getJSONObject("resultData");

							String playerID = resultData.optString("playerId");

							// An empty playerId in a 200 reply is treated as failure, and nothing
							// changes.
							if(TextUtils.isEmpty(playerID))
							{
								Result failResult = new Result(65538, "response OTPVerify. but playerID is null");
								listener.onCopy(failResult, new Session.RestrictOTPInput());
								return;
							}
							
							String region = resultData.optString("gameRegion");
							
							// The region is updated only when the server sends one; otherwise the
							// old region stays.
							if (TextUtils.isEmpty(region) == false) {
								Log.d(TAG, "update region");
								SessionDataManager.setRegion(getApplicationContext(), region);
							}
							
							SessionDataManager.setPlayerID(getApplicationContext(), playerID);
							// Assigned through SessionImpl.this because the local playerID shadows
							// the field.
							SessionImpl.this.playerID = playerID;
							
							/**
							 * 채널 계정 정보 초기화 처리.
							 */
							facebookChannelLogout(null);
							googlePlusChannelLogout(null);
							everyZalvovanChannelLogout(null);
							kakaoChannelLogout(null);
							naverChannelLogout(null);
							QQChannelLogout(null);
							weChatChannelLogout(null);
							COChannelLogout(null);
							// The old token, keys and channel links belong to the previous player,
							// so all eight channels are logged out and the credentials cleared.
							// The caller must sign in again before any authenticated call.
							gameToken = null;
							cipherKeyList = null;
							hmacInfoList = null;

							listener.onCopy(result, new Session.RestrictOTPInput());							
						} else {
							String message = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
							Result failResult = null;
							
							if(2001 == resultCode)						
							{
								failResult = new Result(393219, message);
								JSONObject resultData = recieveJson.getJSONObject("resultData");
								int otpAuthenticationFailCount = resultData.optInt("otpAuthenticationFailCount", -1);
								String retryDatetime = resultData.optString("retryDatetime");
								
								Session.RestrictOTPInput restrictOTPInput = new Session.RestrictOTPInput(otpAuthenticationFailCount, retryDatetime);
								listener.onCopy(failResult, restrictOTPInput);
							}
							else
							{								
								if(404 == resultCode || 1001 == resultCode)
									failResult = new Result(393217, message);
								else if(1002 == resultCode)
									failResult = new Result(393218, message);
								else
									failResult = new Result(65538, message);

								listener.onCopy(failResult, new Session.RestrictOTPInput());
							}	
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result failResult = new Result(196613, e.getMessage());
						listener.onCopy(failResult, new Session.RestrictOTPInput());						
					}
				}
			}
		};
		
		String authUrl = getUrl("authUrl");
		SessionNetwork.OTPVerifyInfos otpVerifyInfos = new SessionNetwork.OTPVerifyInfos();
		otpVerifyInfos.deviceKey = getDeviceKey();
		otpVerifyInfos.gameCode = Configuration.getGameCode();
		otpVerifyInfos.gameToken = gameToken;
		otpVerifyInfos.otpCode = otp;
		otpVerifyInfos.playerId = playerID;
		otpVerifyInfos.nmDeviceKey = Utils.getAndroidID(getApplicationContext());
		SessionNetwork.otpVerify(authUrl, otpVerifyInfos, httpListener);
	}
	
	/**
	 * Returns true only when the caller may sign in now. A queued re-entry fails unless initialize
	 * reached INITIALIZED, and a direct call while another signIn is running is rejected.
	 * Otherwise the busy flag is set. When the session is NONE the call is queued and initialize
	 * started; when it is INITIALIZING the call is only queued.
	 */
	private boolean checkSessionStatus(final Session.SignInListener listener, boolean isQueue) {
		boolean isGo = false;
		// compare returns -1 for NONE or INITIALIZING against INITIALIZED, so a queued call after
		// a failed initialize gets the constants failure.
		if (isQueue == true && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
			//queue로 들어온 경우 initialize가 완료되지 않았으면 실패 처리한다.
			responseOnSignIn(listener, new Result(65538, "Fail to get Zalvovan constants"), null);
			isCalledSignIn = false;
		} else if (isQueue == false && isCalledSignIn == true) {
			responseOnSignIn(listener, new Result(196614, "Already API called : signIn"), null);
			isCalledSignIn = false;
		} else {
			isCalledSignIn = true;
			if (SessionStatus.NONE == sessionStatus) {
				// Initialize 및 SignIn 처리 요청
				Log.d(TAG, "not initialized. waiting...");
				// The queued task passes isDeleteChannelInfo false and goes through the public
				// signIn. It therefore loses any true value the first call carried and runs as a
				// normal sign-in, not a new-player one.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						signIn(listener, true, false);
					}
				};
				queue.add(task);
				initialize();
			} else if (SessionStatus.INITIALIZING == sessionStatus) {
				Log.d(TAG, "session initialing.. waiting...");
				Runnable task = new Runnable() {
					@Override
					public void run() {
						signIn(listener, true, false);
					}
				};
				queue.add(task);
			} else {
				// INITIALIZED or later, so the caller continues directly.
				isGo = true;
			}
		}
		return isGo;
	}

	/**
	 * Public entry: checks the status, then runs a normal sign-in whose result can list channel
	 * conflicts.
	 */
	public void signIn(Session.SignInListener listener, boolean isQueue, boolean isDeleteChannelInfo) {
		Log.v(TAG, "API called : signIn 1");
		boolean isGo = checkSessionStatus(listener, isQueue);
		if (isGo == true) {
			signIn(listener, isQueue, isDeleteChannelInfo, false);
		}
	}
	
	/**
	 * Same as signIn, but isNewPlayerId true makes the result plain success even when channel
	 * information differs.
	 */
	public void signInWithNewPlayerId(Session.SignInListener listener, boolean isQueue, boolean isDeleteChannelInfo) {
		Log.v(TAG, "API called : signInWithNewPlayerId");
		boolean isGo = checkSessionStatus(listener, isQueue);
		if (isGo == true) {
			signIn(listener, isQueue, isDeleteChannelInfo, true);
		}
	}

	/**
	 * Needs constants and a signed-in token. It posts the channel code and ID, then reads the
	 * resultData entries. An entry of type "playerId" describes the current player and may carry a
	 * channel ID under channel.getIdKey(); any other type describes the player already mapped to
	 * this channel ID. The flags built from these entries pick one of six outcomes.
	 */
	public void requestPlayerInfoByChannelID(final Channel channel, final String channelID,
			final Session.ConnectToChannelListener listener) {

		String gameCode = Configuration.getGameCode();
		final String finalChannelKey = channel.getIdKey();
		String authUrl = constants.get("authUrl");
		SessionNetwork.requestPlayerInfoByChannelID(getApplicationContext(), authUrl, gameToken, gameCode,
				playerID, channel.getChannelCode(), channelID, getDeviceKey(), new HttpAsyncTaskListener() {
					@Override
					public void onReceive(Result result, String response) {
						if (result.isSuccess() == true) {
							try {
								JSONObject recieveJson = new JSONObject(response);
								// getInt and getString throw when a key is missing, so a reply
								// without errorCode ends in the JSONException branch with 196613.
								int resultCode = recieveJson.getInt("resultCode");
								String resultMessage = recieveJson.getString("resultMessage");
								int errorCode = recieveJson.getInt("errorCode");
								if (200 == resultCode) {
									// isPlayerID_ChannelID means the current player has some ID
									// for this channel, and isAlIreadyChannelID_Channel means that
									// ID equals the one just signed in. isChannelID_Channel means
									// some player owns the new channel ID.
									boolean isPlayerID_ChannelID = false;
									boolean isChannelID_Channel = false;
									boolean isAlIreadyChannelID_Channel = false;

									String savedChannelIDAtPlayerID = new String();
									String savedPlayerIDAtChannelID = new String();
									String gameRegionAtPlayerID = new String();
									String gameRegionAtChannel = new String();
									JSONArray response2 = recieveJson.getJSONArray("resultData");
									for (int i = 0; i < response2.length(); i++) {
										JSONObject jsonObj = response2.getJSONObject(i);

										if (jsonObj.getString("type").equalsIgnoreCase("playerId")) {
											/**
											 * 현재 playerID에 매핑된 정보
											 */
											JSONObject obj = jsonObj.getJSONObject("player");
											Log.d(TAG, "player: " + obj.toString());

											if(obj.has("gameRegion"))
											{
												gameRegionAtPlayerID = obj.optString("gameRegion");
												Log.v(TAG, "gameRegionAtPlayerID: " + gameRegionAtPlayerID);
											}

											if (obj.has(finalChannelKey)) {
												isPlayerID_ChannelID = true;
												savedChannelIDAtPlayerID = obj.optString(finalChannelKey); // channelID
												if (savedChannelIDAtPlayerID.equals(channelID)) {
													isAlIreadyChannelID_Channel = true;
												} else {
													isAlIreadyChannelID_Channel = false;
												}
											}
										} else {
											JSONObject obj = jsonObj.getJSONObject("player");
											
											if(obj.has("gameRegion"))
											{
												gameRegionAtChannel = obj.optString("gameRegion");
												Log.v(TAG, "gameRegionAtChannel: " + gameRegionAtChannel);
											}
											
											if (obj.has("playerId")) {
												savedPlayerIDAtChannelID = obj.optString("playerId");
											}
											isChannelID_Channel = true;
										}
									}

									// The six branches cover every combination, because
									// isAlIreadyChannelID_Channel stays false unless
									// isPlayerID_ChannelID is true. For example, a current player
									// holding "111" and a new channel ID "222" that nobody owns
									// takes the fifth branch and is offered options.
									if (isPlayerID_ChannelID == false && isChannelID_Channel == false) {
										// channelID를 매핑시킨다.
										// Playerid : playerID(생성), ChannelID(x) // Channel : channelID(x),
										// PlayerID(x)
										Log.d(TAG, "ZalvovanS.Auth server info : channelID not exist");
										setChannelId(channel, channelID, playerID, gameToken, listener);
									} else if (isPlayerID_ChannelID == false && isChannelID_Channel == true) {
										// 해당 channelID에 다른 playerID가 매핑되어 있을때
										// Playerid : playerID(생성), ChannelID(x) // Channel : channelID,
										// PlayerID(old)
										channelIDMappedAnotherPlayerID(channel, playerID, channelID,
												savedPlayerIDAtChannelID, gameRegionAtPlayerID, gameRegionAtChannel, listener);
									} else if (isPlayerID_ChannelID == true && isAlIreadyChannelID_Channel == true
											&& isChannelID_Channel == false) {
										// default로 처리 안됨.
										Log.e(TAG, "Exception ouccure.");
										Result r = new Result(65537,
												"Current playerID has mapped the authenticated channelID, "
														+ "but this channelID has no mapped playerID. "
														+ "Check authenticate server.");
										responseOnConnect(channel, listener, r, new ArrayList<Session.ChannelConnectOption>());
									} else if (isPlayerID_ChannelID == true && isAlIreadyChannelID_Channel == true
											&& isChannelID_Channel == true) {
										// 모든 정보가 있을 때
										// Playerid : playerID, channelID // Channel : channelID, PlayerID
										Log.d(TAG, "ZalvovanS.Auth server info : already channelID saved");
										responseOnConnect(channel, listener, result, new ArrayList<Session.ChannelConnectOption>());
									} else if (isPlayerID_ChannelID == true && isAlIreadyChannelID_Channel == false
											&& isChannelID_Channel == false) {
										// 자동 생성된 playerID에 또다른 channelID가 매핑되어 있을 때
										// Playerid : playerID, oldchannelID // Channel : channelID(x),
										// PlayerID(x)
										channelIDMappedNoPlayerID(channel, playerID, channelID, savedChannelIDAtPlayerID,
												gameRegionAtPlayerID, gameRegionAtChannel, listener);
									} else if (isPlayerID_ChannelID == true && isAlIreadyChannelID_Channel == false
											&& isChannelID_Channel == true) {
										// channelID에 다른 playerID가 매핑 되어 있고, 자동생성된 newPlayerID에 또다른 oldChannelID가 매핑되어
										// 있을때
										// Playerid : playerID, oldChannelID, 강제 로그인할 channelID를 선택
										// Channel : channelID, PlayerID
										bothChannelIDsMappedPlayerIDs(channel, playerID, channelID, savedPlayerIDAtChannelID,
												savedChannelIDAtPlayerID, gameRegionAtPlayerID, gameRegionAtChannel, listener);
									}
								} else {
									Result r = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode
											+ ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
									responseOnConnect(channel, listener, r, new ArrayList<Session.ChannelConnectOption>());
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Result r = new Result(196613, e.getMessage());
								responseOnConnect(channel, listener, r, new ArrayList<Session.ChannelConnectOption>());
							}
						} else {
							responseOnConnect(channel, listener, result, new ArrayList<Session.ChannelConnectOption>());
						}
					}
				});
	}	
	
	/**
	 * Rejects a null listener silently, a null channel with 196610, and an overlapping call with
	 * 196614, then sets the busy flag. The replies built in this class later go through
	 * responseOnConnect or the IChannel wrapper, and both clear the flag.
	 */
	public void connectToChannel(Channel channel, Session.ConnectToChannelListener listener) {
		Log.v(TAG, "API called : connectToChannel");
		if (listener == null) {
			Log.e(TAG, "ChannelLoginListener is null");
			return;
		}
		if (channel == null) {
			Log.e(TAG, "Channel is null");
			responseOnConnect(channel, listener, new Result(196610, "Channel is null"),
					new ArrayList<Session.ChannelConnectOption>());
			return;
		}
		
		if (isCalledConnectToChannel == true) {
			responseOnConnect(channel, listener,
					new Result(196614, "Already API called : connectToChannel"), new ArrayList<Session.ChannelConnectOption>());
			return;
		}
		
		// Remembered so that onResume can clear the busy flag for a WeChat connect.
		if (channel.equals(Channel.WeChat)) {
			Log.v(TAG, "set isCalledConnectToChannelWeChat true");
			isCalledConnectToChannelWeChat = true;
		}
		isCalledConnectToChannel = true;
		// The flag is set before this check, but responseOnConnect clears it again when it sends
		// the not-authenticated reply.
		if (gameToken == null) {
			Log.e(TAG, "Not authenticated");
			responseOnConnect(channel, listener, new Result(196609, "Not authenticated"), new ArrayList<Session.ChannelConnectOption>());
			return;
		}

		// The newer generation's channel of this name (when the app connects it by name) signs in
		// itself; its failures reach the listener without responseOnConnect, so the busy flag is
		// cleared here.
		IChannel iChannel = ChannelManager.getInstance().getChannel(channel.name());
		if (iChannel != null) {
			iChannel.signIn(new Session.ConnectToChannelListener() {
				@Override
				public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptions) {
					isCalledConnectToChannel = false;
					listener.onConnect(result, channelConnectOptions);
				}
			});
			return;
		}

		// Each branch signs in to its channel, stores the ID and token, then asks the server for
		// the mapping through requestPlayerInfoByChannelID. A channel with no branch here gets
		// 196611.
		switch (channel) {
		case Facebook:
			facebookChannelLogin(listener);
			break;
		case GooglePlus:
			googlePlusChannelLogin(listener);
			break;
		case EveryZalvovan:
			everyZalvovanChannelLogin(listener);
			break;
		case Kakao:
			kakaoChannelLogin(listener);
			break;
		case Naver:
			naverChannelLogin(listener);
			break;
		case QQ:
			QQChannelLogin(listener);
			break;
		case WeChat:
			WeChatChannelLogin(listener);
			break;
		case CO:
			COChannelLogin(listener);
			break;
		default:
			responseOnConnect(channel, listener, new Result(196611, "Not supported API"), new ArrayList<Session.ChannelConnectOption>());
			break;
		}
	}

	/**
	 * A null listener makes the call return silently, and a null channel is reported with 196610.
	 */
	public void disconnectFromChannel(final Channel channel, final Session.DisconnectFromChannelListener listener) {
		Log.v(TAG, "API called : disconnectFromChannel");
		if (listener == null) {
			Log.e(TAG, "ChannelLogoutListener is null");
			return;
		}
		
		if (channel == null) {
			Log.e(TAG, "Channel is null");
			if (listener != null) {
				responseOnDisconenct(channel, listener, new Result(196610, "Channel is null"));
			}
			return;
		}
		
		// Read before signOut clears the stored ID, so the disconnect log names the ID that was
		// removed. It is null when not signed in, because getChannelID hides IDs then.
		final String disconnectChannelID = getChannelID(channel);
		signOut(channel, new Session.DisconnectFromChannelListener() {
			@Override
			public void onDisconnect(Result result) {
				// Only code 0 is logged as a disconnect; the app listener gets every result.
				if (result.getCode() == 0) {
					ZalvovanLog.disconnecToChannel(channel, disconnectChannelID);
				}
				
				if(listener != null)
				{
					listener.onDisconnect(result);	
				}
				
			}			
		});
	}

	/**
	 * Gives the device a new identity. With fixed IDs configured, the fixed player ID and device
	 * key from Utils are used; otherwise both are new random 32-character values. The in-memory
	 * playerID follows, while the device key is only stored.
	 */
	public void resetSession() {
		if (Configuration.getUseFixedPlayerID() == true) {
			String fixedPlayerID = Utils.getFixedPlayerID(getApplicationContext());
			SessionDataManager.setPlayerID(getApplicationContext(), fixedPlayerID);
			Log.d(TAG, "generate fixedPlayerID : " + fixedPlayerID);
			playerID = fixedPlayerID;
			String fixedDeviceKey = Utils.getFixedDeviceKey(getApplicationContext());
			SessionDataManager.setDeviceKey(getApplicationContext(), fixedDeviceKey);
			Log.d(TAG, "generate fixedDeviceKey : " + fixedDeviceKey);
		} else {
			// PlayerID, DeviceKey 초기화
			String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
			SessionDataManager.setPlayerID(getApplicationContext(), newPlayerID);
			Log.d(TAG, "generate new PlayerID : " + newPlayerID);
			playerID = newPlayerID;
			
			newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
			SessionDataManager.setDeviceKey(getApplicationContext(), newPlayerID);
			Log.d(TAG, "generate new DeviceKey : " + newPlayerID);
		}
		
		// 채널 로그아웃
		facebookChannelLogout(null);
		googlePlusChannelLogout(null);
		everyZalvovanChannelLogout(null);
		kakaoChannelLogout(null);
		naverChannelLogout(null);
		QQChannelLogout(null);
		weChatChannelLogout(null);
		COChannelLogout(null);

		// 그 밖 초기화되어야 할 정보 초기화
		gameToken = null;
		cipherKeyList = null;
		hmacInfoList = null;
		// Region and world belong to the old player and are cleared too. The player record,
		// constants and sessionStatus are left as they are.
		SessionDataManager.setRegion(getApplicationContext(), null);
		SessionDataManager.setWorld(getApplicationContext(), null);
	}

	/**
	 * Validates before dispatch. A null channel is reported only if a listener exists. A null
	 * option is reported through responseOnSelect, which ignores a null listener. Otherwise a null
	 * listener ends the call.
	 */
	public void selectChannelConnectOption(final Channel channel, ChannelConnectOption channelConnectOption,
			final SelectChannelConnectOptionListener listener) {
		if (channel == null) {
			Log.e(TAG, "Channel is null");
			if (listener != null) {
				responseOnSelect(channel, listener, new Result(196610, "Channel is null"));
			}
			return;
		}

		if (channelConnectOption == null) {
			responseOnSelect(channel, listener, new Result(196610, "channelConnectOption is null"));
			return;
		}

		if (listener == null) {
			Log.e(TAG, "ChannelLoginListener is null");
			return;
		}

		switch (channel) {
		case AppleGameCenter:
			responseOnSelect(channel, listener, new Result(196611, "Not supported API"));
			break;
		default: {
			// Choosing to load another player marks its terms-of-service view as already shown
			// before the switch.
			if (ChannelConnectOptionType.LoadChannelConnection == channelConnectOption.getType()) {
				UiViewImpl.getInstance().saveShowedTermsOfServiceView(channelConnectOption.getPlayerID());
			}
			channelLoginByForce(channel, channelConnectOption, listener);
		}
			break;
		}
	}

	/**
	 * Carries out a chosen option by comparing it with the current session. It first checks that
	 * the channel's SDK is present and handles Cancel by signing the channel out.
	 */
	private void channelLoginByForce(final Channel channel, final ChannelConnectOption channelConnectOption,
			final SelectChannelConnectOptionListener listener) {
		
		if (Utils.checkSDK(channel) == false) {
			String message = channel.getValue() + " SDK not found";
			Log.e(TAG, message);
			responseOnSelect(channel, listener, new Result(196611, message));
			return;
		}

		if (channelConnectOption.getType() == ChannelConnectOptionType.Cancel) {
			// signOut
			signOut(channel, null);
			responseOnSelect(channel, listener, new Result(0, "Success"));
			savedChannelIDAtForce = null;
			return;
		}
			
		// Options from the connect conflict paths carry either the current player or another one,
		// and either the channel ID already stored for the player or the new one.
		final String fPlayerID = channelConnectOption.getPlayerID();
		final String fChannelID = channelConnectOption.getChannelID();

		// 선택해서 온 정보를 기반으로 신규 자동 생성 playerID 정보인지 살펴본다.
		boolean isEqualPlayerID = false;
		// playerID must be set here; a null option player ID simply compares as different.
		if(playerID.equals(fPlayerID))
		{
			isEqualPlayerID = true;
		}
		
		// savedChannelIDAtForce가 null일때 channelID가 null인지 살펴 본다. 
		boolean isEqualChannelID = false;
		// Both null counts as equal, and two non-null IDs must match exactly; one null and one set
		// counts as different.
		if (savedChannelIDAtForce == null  && fChannelID == null)
		{
			isEqualChannelID = true;
		}
		/* 위에 처리로 null로 인한 exception 발생이 될 일은 없다. */
		else if (savedChannelIDAtForce != null && fChannelID != null)
		{
			if (savedChannelIDAtForce.equals(fChannelID))
			{
				isEqualChannelID = true;
			}
		}
		
		Log.d(TAG, "isEqualPlayerID : " + isEqualPlayerID + ", isEqualChannelID : " + isEqualChannelID);

		//case 1
		if(isEqualPlayerID && isEqualChannelID)
		{
			// Same player and the channel ID already saved for it means nothing would change, so
			// the new channel sign-in is dropped just as for Cancel.
			Log.d(TAG, "Select " + channel + " logout");
			signOut(channel, null);
			responseOnSelect(channel, listener, new Result(0, "Success"));
			savedChannelIDAtForce = null;
		}
		//case 2
		else if(isEqualPlayerID && !isEqualChannelID)
		{
			//channelID만 매핑
			Log.d(TAG, "Select set channel at plyerID");
			// Same player with a new channel ID is an update of the link. If the last sign-in
			// found changed channel information, a channel auto sign-in runs first, and the
			// mapping is made only if it succeeds. The flag is cleared as soon as the auto sign-in
			// starts.
			if(isProceedAutoChannelSignIn == true)
			{
				selectChannelConnectOptionChannelSignInListener =  new Session.ChannelSignInListener() {
					@Override
					public void onChannelSignIn(Result result, Channel channel) {
						if(result.isSuccess())
						{
							setChannelIdByForce(channel, channelConnectOption, listener);
						}
						else
						{
							responseOnSelect(channel, listener, result);
						}
					}
				};
				
				autoSignIn(channel);
				isProceedAutoChannelSignIn = false;
			}
			else
			{
				setChannelIdByForce(channel, channelConnectOption, listener);
			}
		}
		//case 3 : 자동생성된 newPlayerID의 channelID와 선택channelID가 다를때
		else if(!isEqualPlayerID && !isEqualChannelID)
		{
			// Another player: an option with no player ID asks for a brand-new player, and one
			// with a player ID asks to load that player.
			if(TextUtils.isEmpty(channelConnectOption.getPlayerID()) == true)
			{
				Log.d(TAG, "Select set channel at new playerID");
				//newPlayerID로 defualt auth call
				newIssuedPlayerIDAndSetChannel(channel, channelConnectOption, listener);
			}
			else
			{
				Log.d(TAG, "Select existing player ID");
				setPlayerIDByForce(channel, channelConnectOption, listener);	
			}
		}
		else
		{
			// A different player combined with the saved channel ID matches none of the cases
			// above.
			Log.e(TAG, "Exception occured");
			responseOnSelect(channel, listener, new Result(65537, "????"));
		}
	}

	/**
	 * Registers a new player. It generates a player ID and device key, signs in with them without
	 * storing them, and on success links the channel to the new player using its token. Only when
	 * the link succeeds are the new IDs stored and adopted, the other channels logged out and the
	 * world cleared. The listener gets the link result.
	 */
	private void newIssuedPlayerIDAndSetChannel(final Channel channel, final ChannelConnectOption channelConnectOption,
			final SelectChannelConnectOptionListener listener) {
		final String newPlayerID = UUID.randomUUID().toString().replace("-", "")
				.toUpperCase(Locale.ENGLISH);
		final String newDeviceKey = UUID.randomUUID().toString().replace("-", "")
				.toUpperCase(Locale.ENGLISH);

		StringBuffer buffer = new StringBuffer();
		buffer.append("newPlayerID : ");
		buffer.append(newPlayerID);
		buffer.append("\n");
		buffer.append("newDeviceKey : ");
		buffer.append(newDeviceKey);
		Log.d(TAG, buffer.toString());

		HttpAsyncTaskListener listener1 = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess() == true) {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.optInt("resultCode", -1);
						String resultMessage = recieveJson.getString("resultMessage");
						if (200 != resultCode) {
							String message = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
							Result failResult = new Result(65538, message);
							responseOnSelect(channel, listener, failResult);
						} else {
							// getString and getJSONObject throw on a missing key, so a reply
							// lacking gameToken, cipherKeyList, hmacInfoList or player ends in the
							// JSONException branch.
							JSONObject resultData = recieveJson.getJSONObject("resultData");
							final String newGameToken = resultData.getString("gameToken");
							Log.d(TAG, "gameToken received : " + !TextUtils.isEmpty(newGameToken));
							final JSONObject cipherKeyList = resultData.getJSONObject("cipherKeyList");
							Log.d(TAG, "cipherKeyList received : " + (cipherKeyList != null));
							final JSONObject hmacInfoList = resultData.getJSONObject("hmacInfoList");
							Log.d(TAG, "hmacInfoList received : " + (hmacInfoList != null));
							final JSONObject player = recieveJson.getJSONObject("player");
							Log.d(TAG, "player : " + player);

							setChannelId(channel, channelConnectOption.getChannelID(), newPlayerID, newGameToken,
									new Session.ConnectToChannelListener() {
										@Override
										public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptions) {
											if (result.isSuccess() == true) {
												SessionDataManager.setPlayerID(getApplicationContext(), newPlayerID);
												SessionDataManager.setDeviceKey(getApplicationContext(), newDeviceKey);

												if (player != null) {
													String region = player.optString("gameRegion");
													Log.d(TAG, "set region : " + region);
													SessionDataManager.setRegion(getApplicationContext(), region);
													
													String joinedRegion = player.optString("joinedCountryCode");
													Log.d(TAG, "set joinedCountryCode : " + joinedRegion);
													SessionDataManager.setJoinedCountryCode(getApplicationContext(), joinedRegion);
												}
												
												// world 삭제 처리
												SessionDataManager.setWorld(getApplicationContext(), null);

												playerID = newPlayerID;
												gameToken = newGameToken;
												SessionImpl.this.cipherKeyList = cipherKeyList;
												SessionImpl.this.hmacInfoList = hmacInfoList;
												SessionImpl.this.player = player;
												channelLogoutWithoutCurrentChannel(channel);
											}
											responseOnSelect(channel, listener, result);
										}
							});
							
							// These run as soon as setChannelId returns, not in its callback, so
							// they use the new player ID and token whatever the link result.
							getThreadPool().execute(new Runnable() {
								@Override
								public void run() {
									ZalvovanLog.signIn(getApplicationContext());
								}
							});
							updatePush(newPlayerID, newGameToken);
							PopupImpl.getInstance().initialize();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result failResult = new Result(196613, e.getMessage());
						responseOnSelect(channel, listener, failResult);
						isCalledSignIn = false;
					}
				} else {
					responseOnSelect(channel, listener, result);
				}
			} 
		};

		// constants must be loaded. The request uses the newly generated keys, not the session's.
		String authUrl = constants.get("authUrl");
		SignInInfos signInInfos = new SignInInfos();
		signInInfos.gameCode = Configuration.getGameCode();
		signInInfos.deviceKey = newDeviceKey;
		signInInfos.playerId = newPlayerID;
		signInInfos.nmDeviceKey = Utils.getAndroidID(getApplicationContext());
		signInInfos.countryCode = SessionDataManager.getCountryCode(getApplicationContext());
		SessionNetwork.signIn(authUrl, signInInfos, listener1);
	}

	/**
	 * Loads an existing player. It asks the server to move the channel to the player in the
	 * option, then adopts that player locally and signs in again as that player.
	 */
	private void setPlayerIDByForce(final Channel channel, final ChannelConnectOption channelConnectOption,
			final SelectChannelConnectOptionListener listener) {
		String fGameCode = Configuration.getGameCode();
		String channelToken = SessionDataManager.getChannelToken(getApplicationContext(), channel);
		// This holds the option's player ID, which is what is stored and adopted below.
		final String fChannelID = channelConnectOption.getPlayerID();
		String authUrl = constants.get("authUrl");
		HttpAsyncTaskListener listener1 = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess() == true) {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.getInt("resultCode");
						String resultMessage = recieveJson.optString("resultMessage");
						int errorCode = recieveJson.getInt("errorCode");
						if (200 == resultCode) {
							Log.d(TAG, "channelConnectOptionPlayerID : " + fChannelID);
							// The option's region is used when present; otherwise the old region
							// stays and an error is logged.
							SessionDataManager.setPlayerID(getApplicationContext(), fChannelID);
							playerID = fChannelID;
							String region = channelConnectOption.getRegion();
							
							if (TextUtils.isEmpty(region) == true) {
								Log.e(TAG, "region is null or empty");
							} else {
								Log.v(TAG, "region was set " + region);
								SessionDataManager.setRegion(getApplicationContext(), region);
							}
							
							//클라이언트 worldID삭제 처리
							SessionDataManager.setWorld(getApplicationContext(), null);

							// The other channels belonged to the previous player, so they are
							// logged out, keeping the one just connected.
							channelLogoutWithoutCurrentChannel(channel);
							
							// Runs with isQueue false and isDeleteChannelInfo true, so a stored
							// channel ID that differs from the server's is signed out. The select
							// listener receives this sign-in's result, not the setChannel result.
							signInWithNewPlayerId(new SignInListener() {
								@Override
								public void onSignIn(Result result, List<ChannelConnectOption> channelConnectOptions) {
									responseOnSelect(channel, listener, result);
								}
							}, false, true);
						} else {
							String message = "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : "
									+ resultCode + ", resultMessage : " + resultMessage;
							Result r = new Result(65538, message);
							responseOnSelect(channel, listener, r);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result r = new Result(196613, e.getMessage());
						responseOnSelect(channel, listener, r);
					}
				} else {
					responseOnSelect(channel, listener, result);
				}
				// Cleared whatever the outcome, so an old saved ID cannot affect the next
				// selection.
				savedChannelIDAtForce = null;
			}
		};

		String androidID = Utils.getAndroidID(getApplicationContext());
		SessionNetwork.setChannel(getApplicationContext(), authUrl, channel, channelToken,
				gameToken, fGameCode, playerID, getDeviceKey(), fChannelID, androidID, listener1);
	}

	/**
	 * Maps the channel onto the current player. On 200 the option's player ID is stored and
	 * adopted; for an update option it equals the current one.
	 */
	private void setChannelIdByForce(final Channel channel, final ChannelConnectOption channelConnectOption,
			final SelectChannelConnectOptionListener listener) {
		String authUrl = constants.get("authUrl");
		String fgameCode = Configuration.getGameCode();
		String fChannelToken = SessionDataManager.getChannelToken(getApplicationContext(), channel);
		final String fPlayerID = channelConnectOption.getPlayerID();
		HttpAsyncTaskListener listener1 = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess() == true) {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.getInt("resultCode");
						String resultMessage = recieveJson.getString("resultMessage");
						int errorCode = recieveJson.getInt("errorCode");
						if (200 == resultCode) {
							SessionDataManager.setPlayerID(getApplicationContext(), fPlayerID);
							playerID = fPlayerID;
							Result r = new Result(0, "Success");
							responseOnSelect(channel, listener, r);
						} else {
							String message = "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : "
									+ resultCode + ", resultMessage : " + resultMessage;
							Result r = new Result(65538, message);
							responseOnSelect(channel, listener, r);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result r = new Result(196613, e.getMessage());
						responseOnSelect(channel, listener, r);
					}
				} else {
					responseOnSelect(channel, listener, result);
				}
				savedChannelIDAtForce = null;
			}
		};

		String androidID = Utils.getAndroidID(getApplicationContext());
		SessionNetwork.setChannel(getApplicationContext(), authUrl, channel,
				fChannelToken, gameToken, fgameCode, playerID,
				getDeviceKey(), playerID, androidID, listener1);
	}

	/**
	 * Shows a short toast when the zone is "dev", or when the zone is "real" with logging on; any
	 * other zone shows nothing. A duration of 0 is Toast.LENGTH_SHORT.
	 */
	private void notifySettingInfo() {
		if (activity == null) {
			Log.e(TAG, "activity is null");
			return;
		}
		
		String zone = Configuration.getZone();
		if (TextUtils.isEmpty(zone) == true) {
			Log.e(TAG, "zone is null or empty");
			return;
		}
		
		if (zone.equalsIgnoreCase("dev") == true) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Configuration{zone=dev}", 0).show();	
				}
			});
		} else if (zone.equalsIgnoreCase("real") == true) {
			if (Configuration.getUseLog() == true) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Configuration{UseLog=true}", 0).show();	
					}
				});
			}
		}
	}

	/**
	 * Returns the first keyInfos entry whose cipherType text contains the requested type's value.
	 * Matching is by substring, so entry order decides when several entries match. A missing
	 * keyInfos array is caught and gives null.
	 */
	private Cipher getCipherDataAtCipherKeyList(CipherType cipherType) {
		Log.v(TAG, "getCipherDataAtCipherKeyList. cipherType : " + cipherType);
		if (cipherKeyList == null) {
			Log.v(TAG, "cipherKeyList is null");
			return null;
		}
		try {
			JSONArray cipherJsonArray = cipherKeyList.getJSONArray("keyInfos");
			Log.v(TAG, "getCipherDataAtCipherKeyList. keyInfos count : " + cipherJsonArray.length());
			for (int i = 0; i < cipherJsonArray.length(); i++) {
				JSONObject obj = cipherJsonArray.getJSONObject(i);
				String innerCipherType = obj.optString("cipherType", null);
				String innerSecretKey = obj.optString("secretKey", null);
				String innerAesInitVec = obj.optString("aesInitVec", null);
				if (innerCipherType.contains(cipherType.getValue()) == true) {
					return new Cipher(cipherType, innerSecretKey, innerAesInitVec);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts the sign-in and handles the reply on the listener thread. Each failure answers the
	 * listener with a code, clears the busy flag and returns. Success stores the token, keys and
	 * player, persists region and joined country, and collects channel conflicts. It then answers
	 * the listener and starts channel auto sign-ins, logging, push, popups, plug-ins and extension
	 * libraries.
	 */
	private void signIn(final Session.SignInListener listener, boolean isQueue, final boolean isDeleteChannelInfo, final boolean isNewPlayerId) {
		Log.v(TAG, "API called : signIn 2");
		HttpAsyncTaskListener listener1 = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess() == true) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
						Result failResult = new Result(196613, e.getMessage());
						responseOnSignIn(listener, failResult, null);
						isCalledSignIn = false;
						return;
					}

					int resultCode = jsonObj.optInt("resultCode", -1);
					String resultMessage = jsonObj.optString("resultMessage");
					if (200 != resultCode) {
						// A 401 with a non-zero statusCode shows a dialog with the sanction
						// reason, and its button ends the process; the listener is not called in
						// that case. A 401 with statusCode 0 is reported as 65538.
						if(401 == resultCode)
						{
							JSONObject player = jsonObj.optJSONObject("player");
							int statusCode = player.optInt("statusCode");
							if(statusCode != 0)
							{
								final String sanctionReason = player.optString("sanctionReason");			
								final String buttonText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
								
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);										
										alertDialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												android.os.Process.killProcess(android.os.Process.myPid());
											}
										}).setMessage(sanctionReason).show();
									}
								});
							}
							else
							{
								String error = "expected not 0. but statusCode 0";
								Log.e(TAG, error);
								Result failResult = new Result(65538, error);
								responseOnSignIn(listener, failResult, null);
							}
							
							isCalledSignIn = false;
							
							return;
						}
						else
						{
							String message = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
							Result failResult = new Result(65538, message);
							responseOnSignIn(listener, failResult, null);
							isCalledSignIn = false;	
							return;
						}
					}

					JSONObject resultData = jsonObj.optJSONObject("resultData");
					if (resultData == null) {
						Result failResult = new Result(65538, "resultData is null : " + jsonObj.toString());
						responseOnSignIn(listener, failResult, null);
						isCalledSignIn = false;
						return;
					}

					// A missing gameToken is stored as "" rather than null, and the empty checks
					// elsewhere treat the two the same way.
					gameToken = resultData.optString("gameToken", "");
					Log.d(TAG, "gameToken received : " + !TextUtils.isEmpty(gameToken));
					cipherKeyList = resultData.optJSONObject("cipherKeyList");
					Log.d(TAG, "cipherKeyList received : " + (cipherKeyList != null));
					hmacInfoList = resultData.optJSONObject("hmacInfoList");
					Log.d(TAG, "hmacInfoList received : " + (hmacInfoList != null));
					player = jsonObj.optJSONObject("player");
					Log.d(TAG, "player : " + player);

					if (player != null) {
						String region = player.optString("gameRegion");
						Log.d(TAG, "set region : " + region);
						SessionDataManager.setRegion(getApplicationContext(), region);
						
						String joinCountryCode = player.optString("joinedCountryCode");
						Log.d(TAG, "set joinedCountryCode : " + joinCountryCode);
						SessionDataManager.setJoinedCountryCode(getApplicationContext(), joinCountryCode);
					}

					// For each channel, checkChannelInformation signs out channels the server no
					// longer links and returns options where the server ID differs from the stored
					// one. Any returned options set isProceedAutoChannelSignIn for a later update
					// selection.
					List<ChannelConnectOption> firstResponse = new ArrayList<ChannelConnectOption>();
					Channel[] channels = Channel.values();
					List<ChannelConnectOption> checkChannelInformation;
					for (Channel channel : channels) {
						checkChannelInformation = checkChannelInformation(player, channel, isDeleteChannelInfo);
						if (checkChannelInformation != null) {
							firstResponse.addAll(checkChannelInformation);
							
							if(isProceedAutoChannelSignIn == false)
							{
								Log.v(TAG, "isProceedAutoChannelSignIn was set : true");
								isProceedAutoChannelSignIn = true;							
							}							
						}
					}

					// A new-player sign-in always reports plain success. Otherwise any collected
					// options turn the result into 327681 with the options attached.
					if (isNewPlayerId == true) {
						responseOnSignIn(listener, result, null);
						isCalledSignIn = false;
					} else {
						if (firstResponse.size() == 0) {
							responseOnSignIn(listener, result, null);
							isCalledSignIn = false;
						} else {
							Result failResult = new Result(327681, firstResponse.toString());
							responseOnSignIn(listener, failResult, firstResponse);
							isCalledSignIn = false;
						}
					}

					// Runs after checkChannelInformation, which may have cleared stored IDs. Those
					// channels then fail the match and are not signed in automatically; only
					// channels whose server ID equals the stored ID are.
					Channel[] channels2 = Channel.values();
					for (Channel channel : channels2) {
						checkChannelAutoSignIn(player, channel);
					}
					getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							ZalvovanLog.signIn(getApplicationContext());
						}
					});
					updatePush(playerID, gameToken);
					PopupImpl.getInstance().initialize();
					for (IRequest plugin : plugins) {
						plugin.onSignedSession();
					}

					// Extension libraries get the activity's application context, so an activity
					// must be set by now.
					if (extensionLibraryList != null && extensionLibraryList.size() > 0) {
						for (ExtensionLibrary library : extensionLibraryList) {
							ExtensionLibraryContext extensionLibraryContext = new ExtensionLibraryContext(
									activity.getApplicationContext());
							library.onSignIn(extensionLibraryContext);
						}
					}
				} else {
					responseOnSignIn(listener, result, null);
					isCalledSignIn = false;					
				}
				
				// Reached after a full success or a transport failure; the early returns above
				// skip it.
				checkGlobalLatency();
			}
		};

		String authUrl = constants.get("authUrl");
		SignInInfos signInInfos = new SignInInfos();
		signInInfos.gameCode = Configuration.getGameCode();
		signInInfos.deviceKey = getDeviceKey();
		signInInfos.playerId = playerID;
		signInInfos.nmDeviceKey = Utils.getAndroidID(getApplicationContext());		
		signInInfos.countryCode = SessionDataManager.getCountryCode(getApplicationContext());
		SessionNetwork.signIn(authUrl, signInInfos, listener1);
	}

	/**
	 * A channel registered with ChannelManager signs itself out. Otherwise the built-in branch
	 * clears the stored ID and token and calls the channel helper. The built-in branches accept a
	 * null listener.
	 */
	private void signOut(Channel channel, Session.DisconnectFromChannelListener listener) {
		IChannel iChannel = ChannelManager.getInstance().getChannel(channel.name());
		if (iChannel != null) {
			iChannel.signOut(listener);
			return;
		}
		switch (channel) {
		case Facebook:
			facebookChannelLogout(listener);
			break;
		case EveryZalvovan:
			everyZalvovanChannelLogout(listener);
			break;
		case GooglePlus:
			googlePlusChannelLogout(listener);
			break;
		case Kakao:
			kakaoChannelLogout(listener);
			break;
		case Naver:
			naverChannelLogout(listener);
			break;
		case QQ:
			QQChannelLogout(listener);
			break;
		case WeChat:
			weChatChannelLogout(listener);
			break;
		case CO:
			COChannelLogout(listener);
			break;
		default:
			responseOnDisconenct(channel, listener, new Result(196611, "Not supported API"));
			break;
		}
	}

	/**
	 * Handles the case where the current player already holds another ID for this channel and
	 * nobody owns the new ID. Kakao is resolved without asking, by choosing the create option.
	 * Other channels get Cancel, Update and Create options with 327683.
	 */
	private void channelIDMappedNoPlayerID(final Channel channel, String currentPlayerID,
			final String currentChannelID, String savedChannelID, String gameRegionAtPlayerID, String gameRegionAtChannel,
			final Session.ConnectToChannelListener listener) {
		Log.d(TAG, "ZalvovanS.Auth server info : current playerID saved another channelID");
		
		// The Create options carry this stored GMC2 region rather than the current player's
		// region.
		final String finalRegion = SessionDataManager.getGMC2Region(getApplicationContext());
		
		if (Channel.Kakao == channel) {
			/**
			 * 카카오로그인은 default로 선택하도록 한다.
			 */
			SelectChannelConnectOptionListener selectChannelConnectOptionListener = new Session.SelectChannelConnectOptionListener() {
				@Override
				public void onSelect(Result result) {
					responseOnConnect(channel, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			};
			ChannelConnectOption channelConnectOption = 
					new ChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection, null, channel,
										currentChannelID, finalRegion);
			selectChannelConnectOption(channel, channelConnectOption, selectChannelConnectOptionListener);
		} else {
			// Saved so that channelLoginByForce can tell an option carrying this old ID from one
			// carrying the new ID.
			savedChannelIDAtForce = savedChannelID;
			
			List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<Session.ChannelConnectOption>();
			ChannelConnectOption one = new ChannelConnectOption(Session.ChannelConnectOptionType.Cancel,
					currentPlayerID, channel, savedChannelID, gameRegionAtPlayerID);
			channelConnectOptions.add(one);
			ChannelConnectOption two = new ChannelConnectOption(Session.ChannelConnectOptionType.UpdateChannelConnection,
					currentPlayerID, channel, currentChannelID, gameRegionAtPlayerID);
			channelConnectOptions.add(two);
			ChannelConnectOption three = new ChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection,
					null, channel, currentChannelID, finalRegion);
			channelConnectOptions.add(three);
			
			Result r = new Result(327683, channelConnectOptions.toString());
			responseOnConnect(channel, listener, r, channelConnectOptions);
		}
	}

	/**
	 * Handles the case where another player owns the new channel ID. Kakao loads that player
	 * without asking; other channels get Cancel, Update and Load options with 327682.
	 * savedChannelIDAtForce is not set here.
	 */
	private void channelIDMappedAnotherPlayerID(final Channel channel, String currentPlayerID,
			final String currentChannelID, String savedPlayerID, String gameRegionAtPlayerID, String gameRegionAtChannel,
			final Session.ConnectToChannelListener listener) {
		Log.d(TAG, "ZalvovanS.Auth server info : current channelID saved another playerID");
		if (Channel.Kakao == channel) {
			/**
			 * 카카오로그인은 default로 선택하도록 한다.
			 */
			SelectChannelConnectOptionListener selectChannelConnectOptionListener = new Session.SelectChannelConnectOptionListener() {
				@Override
				public void onSelect(Result result) {
					responseOnConnect(channel, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			};
			ChannelConnectOption channelConnectOption = new ChannelConnectOption(
					Session.ChannelConnectOptionType.LoadChannelConnection, savedPlayerID, channel, currentChannelID, gameRegionAtChannel);
			selectChannelConnectOption(channel, channelConnectOption, selectChannelConnectOptionListener);
		} else {
			List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<>();
			ChannelConnectOption one = new ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, currentPlayerID, channel, null, gameRegionAtPlayerID);
			channelConnectOptions.add(one);
			ChannelConnectOption two = new ChannelConnectOption(Session.ChannelConnectOptionType.UpdateChannelConnection,
					currentPlayerID, channel, currentChannelID, gameRegionAtPlayerID);
			channelConnectOptions.add(two);
			ChannelConnectOption three = new ChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection,
					savedPlayerID, channel, currentChannelID, gameRegionAtChannel);
			channelConnectOptions.add(three);
			Result r = new Result(327682, channelConnectOptions.toString());
			responseOnConnect(channel, listener, r, channelConnectOptions);
		}
	}

	/**
	 * Handles the case where both sides hold other mappings. Kakao loads the player that owns the
	 * new ID, passing a null option list to responseOnConnect. Other channels get Cancel, Update
	 * and Load with 327682, and the current player's old ID is saved for matching later
	 * selections.
	 */
	private void bothChannelIDsMappedPlayerIDs(final Channel channel, String currentPlayerID,
			final String currentChannelID, String savedPlayerIDAtChannelID, String savedChannelIDAtPlayerID,
			String gameRegionAtPlayerID, String gameRegionAtChannel, final Session.ConnectToChannelListener listener) {
		Log.d(TAG, "ZalvovanS.Auth server info : current facebookId saved another playerID");
		if (Channel.Kakao == channel) {
			/**
			 * 카카오로그인은 default로 선택하도록 한다.
			 */
			SelectChannelConnectOptionListener selectChannelConnectOptionListener = new Session.SelectChannelConnectOptionListener() {
				@Override
				public void onSelect(Result result) {
					responseOnConnect(channel, listener, result, null);
				}
			};
			ChannelConnectOption channelConnectOption = new ChannelConnectOption(
					Session.ChannelConnectOptionType.LoadChannelConnection, savedPlayerIDAtChannelID, channel, currentChannelID, gameRegionAtChannel);
			selectChannelConnectOption(channel, channelConnectOption, selectChannelConnectOptionListener);
		} else {
			savedChannelIDAtForce = savedChannelIDAtPlayerID;
			
			List<Session.ChannelConnectOption> channelConnectOptions = new ArrayList<Session.ChannelConnectOption>();
			ChannelConnectOption one = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel,
					currentPlayerID, channel, savedChannelIDAtPlayerID, gameRegionAtPlayerID);
			channelConnectOptions.add(one);
			ChannelConnectOption two = new Session.ChannelConnectOption(Session.ChannelConnectOptionType.UpdateChannelConnection,
					currentPlayerID, channel, currentChannelID,
					gameRegionAtPlayerID);
			channelConnectOptions.add(two);
			ChannelConnectOption three = new Session.ChannelConnectOption(
					Session.ChannelConnectOptionType.LoadChannelConnection, savedPlayerIDAtChannelID, channel, currentChannelID, gameRegionAtChannel);
			channelConnectOptions.add(three);
			Result r = new Result(327682, channelConnectOptions.toString());
			responseOnConnect(channel, listener, r, channelConnectOptions);
		}
	}

	/**
	 * Writes the channel's ID under its channel code, or "" when it has none, so the key is always
	 * present.
	 */
	private void makeChannelUserIDJsonObject(JSONObject resultObj, Channel channel) {
		String channelID = SessionImpl.getInstance().getChannelID(channel);
		try {
			if (TextUtils.isEmpty(channelID) == true) {
				resultObj.put(channel.getChannelCode(), new String());
			} else {
				resultObj.put(channel.getChannelCode(), channelID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Links a channel ID to a player using the given token. A ChannelManager channel does this
	 * itself. Otherwise the stored channel token is sent to setChannel and the reply is mapped:
	 * resultCode 200 to Success, any other code to 65538, and unreadable JSON to 196613.
	 */
	private void setChannelId(final Channel channel, String channelID, String playerID, String gameToken,
			final Session.ConnectToChannelListener listener) {
		IChannel iChannel = ChannelManager.getInstance().getChannel(channel.name());
		if (iChannel != null) {
			iChannel.setChannel(playerID, playerID, gameToken, new Session.ConnectToChannelListener() {
				@Override
				public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptions) {
					responseOnConnect(channel, listener, result, channelConnectOptions);
				}
			});
			return;
		}
		String authUrl = constants.get("authUrl");
		String gameCode = Configuration.getGameCode();
		String channelToken = SessionDataManager.getChannelToken(getApplicationContext(), channel);
		
		HttpAsyncTaskListener httpListener = new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess() == true) {
					try {
						JSONObject recieveJson = new JSONObject(response);
						int resultCode = recieveJson.getInt("resultCode");
						String resultMessage = recieveJson.getString("resultMessage");
						int errorCode = recieveJson.getInt("errorCode");
						if (200 == resultCode) {
							Result r = new Result(0, "Success");
							responseOnConnect(channel, listener, r, new ArrayList<Session.ChannelConnectOption>());
						} else {
							String message = "Zalvovan Auth Server errorCode : " + errorCode
									+ ", resultCode : " + resultCode + ", resultMessage : " + resultMessage;
							Result r = new Result(65538, message);
							responseOnConnect(channel, listener, r, new ArrayList<Session.ChannelConnectOption>());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result r = new Result(196613, "Fail to JSONException");
						responseOnConnect(channel, listener, r, new ArrayList<Session.ChannelConnectOption>());
					}
				} else {
					responseOnConnect(channel, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		String androidID = Utils.getAndroidID(getApplicationContext());
		SessionNetwork.setChannel(getApplicationContext(), authUrl, channel,
				channelToken, gameToken, gameCode, playerID,
				getDeviceKey(), playerID, androidID, httpListener);
	}

	/**
	 * Clears the connect busy flag and logs success before the listener check, so both happen even
	 * when there is no listener. Delivery is posted to the UI thread when an activity exists.
	 */
	private void responseOnConnect(final Channel channel, final Session.ConnectToChannelListener listener, final Result result,
			final List<Session.ChannelConnectOption> channelConnectOptions) {
		
		isCalledConnectToChannel = false;
		if (result.isSuccess()) {			
			ZalvovanLog.connecToChannel(channel);
		}
		
		if (listener == null) {
			Log.v(TAG, "responseOnConnect. listener is null");
			return;
		}
		
		if (activity == null) {
			Log.w(TAG, "responseOnConnect. activity is null");
			listener.onConnect(result, channelConnectOptions);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onConnect(result, channelConnectOptions);
				}
			});
		}
	}

	/**
	 * Success is logged as a channel connect. Unlike responseOnConnect, this touches no busy flag.
	 */
	private void responseOnSelect(final Channel channel, final Session.SelectChannelConnectOptionListener listener, final Result result) {
		if (result.isSuccess()) {
			ZalvovanLog.connecToChannel(channel);
		}
		if (listener == null) {
			Log.v(TAG, "responseOnSelect. listener is null");
			return;
		}
		
		if (activity == null) {
			Log.w(TAG, "responseOnSelect. activity is null");
			listener.onSelect(result);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onSelect(result);
				}
			});
		}
	}

	/**
	 * Delivers on the UI thread when an activity exists, otherwise on the calling thread. The busy
	 * flag is left to the caller.
	 */
	private void responseOnSignIn(final Session.SignInListener listener, final Result result,
			final List<Session.ChannelConnectOption> channelConnectOptions) {		
		if (listener == null) {
			Log.v(TAG, "responseOnSignIn. listener is null");
			return;
		}
		
		if (activity == null) {
			Log.w(TAG, "responseOnSignIn. activity is null");
			listener.onSignIn(result, channelConnectOptions);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onSignIn(result, channelConnectOptions);
				}
			});
		}
	}

	/**
	 * Delivers the same way as the other responders; a null listener is ignored.
	 */
	private void responseOnDisconenct(final Channel channel, final Session.DisconnectFromChannelListener listener, final Result result) {
		if (listener == null) {
			Log.v(TAG, "responseOnDisconenct. listener is null");
			return;
		}
		if (activity == null) {
			Log.w(TAG, "responseOnDisconenct. activity is null");
			listener.onDisconnect(result);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onDisconnect(result);
				}
			});
		}
	}
	
	/**
	 * Returns false for an empty or unknown service code. Otherwise it checks every required key,
	 * not just up to the first missing one, and reports all missing keys in one error log. Only
	 * presence counts, so a key mapped to "" passes.
	 */
	public boolean checkConstants(Map<String, String> constants, String serviceCode) {
		boolean isExist = true;
		StringBuffer msg = new StringBuffer();
		msg.append("Required url not contains");
		if (TextUtils.isEmpty(serviceCode) == true) {
			Log.e(TAG, "serviceCode is null or empty");
			return false;
		}
		
		String[] checkKeys = null;
		if (serviceCode.equalsIgnoreCase("netmarbles") == true) {
			checkKeys = NETMARBLES_URLS;
		} else if (serviceCode.equalsIgnoreCase("security") == true){
			checkKeys = SECURITY_URLS;
		} else {
			Log.e(TAG, "Invalid serviceCode : " + serviceCode);
			isExist = false;
			return isExist;
		}
		
		for (String zalvovanUrl : checkKeys) {
			if (constants.containsKey(zalvovanUrl) == false) {
				isExist = false;
				msg.append("\n :" + zalvovanUrl);
			} else {
				String url = constants.get(zalvovanUrl);
				Log.v(TAG, zalvovanUrl + " : " + url);
			}
		}
		
		if (isExist == false) {
			Log.e(TAG, msg.toString());
		}
		return isExist;
	}

	/**
	 * Returns the stored player ID or creates one, fixed or random in the same way as the device
	 * key, storing it before returning.
	 */
	private String checkPlayerID() {
		String savedPlayerID = SessionDataManager.getPlayerID(getApplicationContext());
		if (TextUtils.isEmpty(savedPlayerID) == true) {
			if (Configuration.getUseFixedPlayerID() == true) {
				String fixedPlayerID = Utils.getFixedPlayerID(getApplicationContext());
				SessionDataManager.setPlayerID(getApplicationContext(), fixedPlayerID);
				savedPlayerID = fixedPlayerID;
				Log.d(TAG, "not saved. generate fixedPlayerID : " + fixedPlayerID);
			} else {
				savedPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
				SessionDataManager.setPlayerID(getApplicationContext(), savedPlayerID);
				Log.d(TAG, "not saved. generate playerID : " + savedPlayerID);
			}
		}
		return savedPlayerID;
	}
	
	private void initializeSessionImpl() {
		Locale locale = Locale.getDefault();
		// Stores the device locale as the default language before setLanguage may replace the JVM
		// default, so later fallbacks use the device's own language.
		SessionDataManager.setDefaultLanguage(getApplicationContext(), locale.toString());

		/**
		 * 낮은 버전에서는 sleep 후 언어 설정을 적용한다.
		 */
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			// On API level 10 and lower, the language and components are applied one second later
			// on a pool thread; newer versions apply them on the current thread.
			getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.v(TAG, "Android sdk version : " + android.os.Build.VERSION.SDK_INT);
					setLanguage();
					
					initializeComponent();
				}
			});
		} else {
			setLanguage();
			initializeComponent();
		}
		
		
	}

	/**
	 * May ping latencyUrl after sign-in. latencyUrlChance is a percentage: a roll from 1 to 100
	 * fires when it is at most the chance. So "25" fires on 25 of 100 rolls, "0" never fires, and
	 * 100 or more always fires. A missing or non-digit chance skips the ping.
	 */
	private void checkGlobalLatency() {
		if(constants != null)
		{
			String latencyUrl = constants.get("latencyUrl");
			String latencyChance = constants.get("latencyUrlChance");

			if(!TextUtils.isEmpty(latencyUrl) && !TextUtils.isEmpty(latencyChance) && TextUtils.isDigitsOnly(latencyChance))
			{
				if(Integer.valueOf(latencyChance) != 0)
				{
					//1~100확률의 주사위를 굴림.
					Random random = new Random();
					int pickDice = random.nextInt(100)+1;

					if(pickDice <= Integer.valueOf(latencyChance))
					{
						// Sent without a listener, so the reply is ignored.
						HttpAsyncTask phase2Test = new HttpAsyncTask(latencyUrl, "GET");
						phase2Test.execute((HttpAsyncTaskListener) null);
					}
				}
			}
		}
	}
	
	/**
	 * Needs the activity. Kakao is initialized on the calling thread, and the Naver, QQ and CO
	 * helpers on the UI thread, each only if its SDK is present.
	 */
	private void initializeChannelImpl() {		
		//initialize Kakao
		boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
		Log.v(TAG, "isExistKakaoSDK : " + isExistKakaoSDK);
		if (isExistKakaoSDK) {
			KakaoImpl.getInstance().initialize(activity);
		}
		
		//initialize Naver
		boolean isExistNaverSDK = Utils.checkSDK(Channel.Naver);
		Log.v(TAG, "isExistNaverSDK : " + isExistNaverSDK);
		if (isExistNaverSDK) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NaverImpl.getInstance().initialize(activity);
				}
			});
		}

		//initialize QQ
		boolean isExistMSDK = Utils.checkSDK(Channel.QQ);
		Log.v(TAG, "isExistMSDK : " + isExistMSDK);
		if (isExistMSDK) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MSDKImpl.getInstance().initialize();
				}
			});
		}
		
		//initialize CO
		boolean isExistCOSDK = Utils.checkSDK(Channel.CO);
		Log.v(TAG, "isExistCOSDK : " + isExistCOSDK);
		if (isExistCOSDK) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					COImpl.getInstance().initialize(activity);
				}
			});
		}
	}

	/**
	 * When push is enabled, initializes it and then sends the session's player ID and token as
	 * they are when initialization completes; these may still be null before sign-in.
	 */
	private void initializeComponent() {
		if (Configuration.getUsePush()) {
			Log.v(TAG, "usePush is true. start push initialize...");
			PushImpl.getInstance().initialize(getApplicationContext(), new PushImpl.InitializeListener() {
				@Override
				public void onInitialized(Result result) {
					if (result.isSuccess()) {
						SessionImpl.getInstance().updatePush(playerID, gameToken);
					}
				}
			});
			
		} else {
			Log.v(TAG, "usePush is false. could not push initialized");
		}
	}
	
	/**
	 * Looks up the ad ID on the pool and stores it. sendAppLaunch looks it up again on its own.
	 */
	private void initAdvertisingId() {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				String advertisingId = Utils.getAdvertisingId(getApplicationContext());
				Log.v(TAG, "advertisingId : " + advertisingId);
				SessionDataManager.setAdvertisingID(getApplicationContext(), advertisingId);
			}
		});
	}

	/**
	 * Reads every field of the app's R.xml class whose name contains "nmextensionlibrary", taking
	 * the libraryName, packageName and className text from that resource. The class packageName +
	 * "." + className is created with its no-argument constructor; for example "a.b" and "C" give
	 * "a.b.C". A resource that fails to parse, load or cast is skipped. Each call replaces the
	 * list.
	 */
	public void getExtentionLibrary() {
		Log.v(TAG, "getExtentionLibrary start");
		Context context = getApplicationContext();
		if (context == null) {
			Log.e(TAG, "context is null");
			return;
		}
		
		Class<?> extensionLibraryClass = checkExtentionClass();
		if(extensionLibraryClass == null) {
			Log.v(TAG, "class not found");
			return;
		}
		
		extensionLibraryList = new ArrayList<ExtensionLibrary>();
		Field[] fields = extensionLibraryClass.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field files = fields[i];
			String fileName = files.getName();
			if (fileName.contains("nmextensionlibrary") == false) {
				Log.v(TAG, "skip xml..." + fileName);
				continue;
			}

			Log.v(TAG, "found : " + fileName);
			int resourceId = context.getResources()
					.getIdentifier(fileName, "xml", context.getPackageName());
			Log.v(TAG, "resourceId : " + resourceId);
			XmlResourceParser xmlResourceParser = context.getResources().getXml(resourceId);

			String libraryName = null;
			String packageName = null;
			String className = null;
			String tagName = null;
			try {
				int eventType = xmlResourceParser.getEventType();
				// tagName keeps the name of the last start tag, so text goes to whichever of the
				// three tags opened most recently; text of other tags is ignored.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						tagName = xmlResourceParser.getName();
					} else if (eventType == XmlPullParser.TEXT) {
						if (tagName.equalsIgnoreCase("libraryName")) {
							libraryName = xmlResourceParser.getText();
						} else if (tagName.equalsIgnoreCase("packageName")) {
							packageName = xmlResourceParser.getText();
						} else if (tagName.equalsIgnoreCase("className")) {
							className = xmlResourceParser.getText();
						}
					}
					eventType = xmlResourceParser.next();
				}
				Class<?> clazz = Class.forName(packageName + "." + className);
				ExtensionLibrary extensionLibrary = (ExtensionLibrary)clazz.newInstance();
				Log.v(TAG, libraryName + " add extensionLibrary : " + extensionLibrary);
				extensionLibraryList.add(extensionLibrary);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.v(TAG, "getExtentionLibrary end");
	}

	/**
	 * Reads res/xml/nmplugin.xml once: each <plugin> names a class whose getInstance() is an
	 * IRequest; it is kept and told of the session's events. A class the app lacks is skipped.
	 */
	private void getPlugins() {
		Context context = getApplicationContext();
		int resourceId = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
		// Nothing is read when there is no nmplugin resource or when plug-ins are already loaded;
		// the second check keeps repeated initialize calls from adding duplicates.
		if (resourceId == 0 || plugins.isEmpty() == false) {
			return;
		}

		XmlResourceParser xmlResourceParser = context.getResources().getXml(resourceId);
		String tagName = null;
		String host = null;
		try {
			int eventType = xmlResourceParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = xmlResourceParser.getName();
					// The host attribute is taken from each start tag, so a plug-in gets the host
					// written on its own plugin element. tagName is cleared at each end tag, so
					// text outside a plugin element is ignored.
					host = xmlResourceParser.getAttributeValue(null, "host");
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				} else if (eventType == XmlPullParser.TEXT && "plugin".equalsIgnoreCase(tagName)) {
					String className = xmlResourceParser.getText().trim();
					try {
						// getInstance must be static, since it is invoked with no target. A class
						// that is missing, or whose instance is not an IRequest, is skipped.
						Object plugin = Class.forName(className).getMethod("getInstance").invoke(null);
						if (plugin instanceof IRequest) {
							Log.v(TAG, "add plugin : " + className);
							plugins.add((IRequest) plugin);
							if (host != null) {
								pluginHosts.put((IRequest) plugin, host);
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "plugin not found : " + className);
					}
				}
				eventType = xmlResourceParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A deep link the app received goes to the plug-in that takes deep links of its host (the
	 * SDK's kits share paths such as /show and /close, so the host names the kit).
	 */
	public void onNewIntent(Intent intent) {
		Uri uri = (intent == null) ? null : intent.getData();
		if (uri == null) {
			return;
		}
		for (IRequest plugin : plugins) {
			// A plug-in listed without a host has no map entry, and equalsIgnoreCase(null) is
			// false, so it never gets deep links. Several plug-ins with the same host all receive
			// the link.
			if (plugin instanceof IDeepLink && uri.getHost() != null && uri.getHost().equalsIgnoreCase(pluginHosts.get(plugin))) {
				((IDeepLink) plugin).onDeepLink(uri);
			}
		}
	}

	/**
	 * Looks up the nested class named xml inside the app's R class by reflection, and returns null
	 * when R is missing.
	 */
	private Class<?> checkExtentionClass() {
		Context context = getApplicationContext();
		if (context == null) {
			Log.e(TAG, "context is null");
			return null;
		}
		
		try {
			Class<?>[] classes = Class.forName(context.getPackageName() + ".R").getClasses();
			for (int i = 0; i < classes.length; i++) {
				Class<?> clazz = classes[i];
				String simpleName = clazz.getSimpleName();
				if (simpleName.equalsIgnoreCase("xml")) {
					return clazz;
				}
			}			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The default operation is the update type.
	 */
	private void updatePush(String newPlayerID, String newGameToken) {
		updatePush(newPlayerID, newGameToken, NM_PUSH_OPERATE_TYPE_UPDATE);
	}

	/**
	 * Does nothing when push is disabled. The Android ID is preferred as the push device key, with
	 * the SDK device key as fallback. Migration runs first, and the update is sent from its
	 * callback.
	 */
	private void updatePush(final String newPlayerID, final String newGameToken, final String operateType) {		
		if (Configuration.getUsePush() == false) {
			Log.v(TAG, "try to updatePush. but usePush is false");
			return;
		}
		String deviceKeyAtPush = Utils.getAndroidID(getApplicationContext());
		if (TextUtils.isEmpty(deviceKeyAtPush) == true) {
			Log.w(TAG, "updatePush. AndroidID is null");
			deviceKeyAtPush = getDeviceKey();
		}
		
		final String updatePushDeviceKey = deviceKeyAtPush;
		final PushImpl pushImpl = PushImpl.getInstance();
		pushImpl.migratePush(new PushImpl.MigratePushListener() {
			@Override
			public void onMigrated() {
				PushDataManager pushDataManager = new PushDataManager(getApplicationContext());
				// The push-allow flag is loaded for the session's current player ID at callback
				// time, which can differ from newPlayerID while a switch is in progress.
				int pushAllowInt = pushDataManager.loadPushAllowFlag(getPlayerID());
				
				pushImpl.updatePushInfo(getApplicationContext(), null, 
						newPlayerID, pushAllowInt, updatePushDeviceKey, newGameToken, operateType, new PushImpl.UpdatePushListener() {
							@Override
							public void onUpdated(Result result) {
								Log.v(TAG, "updatePushInfo " + result);
							}
						});		
			}
		});
	}

	/**
	 * localizedLevel is optional: it is not among the required keys, and a missing entry leaves
	 * the configuration unchanged.
	 */
	private void setLocalizedLevel() {
		String url = getUrl("localizedLevel");
		if (url == null) {
			return;
		}
		
		ConfigurationImpl.getInstance().setLocalizedLevel(url);
	}

	/**
	 * Logs out each built-in channel except the one given; channels handled through ChannelManager
	 * are not touched here.
	 */
	private void channelLogoutWithoutCurrentChannel(Channel currentChannel) {
		if (!currentChannel.equals(Channel.EveryZalvovan)) {
			everyZalvovanChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.Facebook)) {
			facebookChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.GooglePlus)) {
			googlePlusChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.Kakao)) {
			kakaoChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.Naver)) {
			naverChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.WeChat)) {
			weChatChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.QQ)) {
			QQChannelLogout(null);
		}
		if (!currentChannel.equals(Channel.CO)){
			COChannelLogout(null);
		}
	}
	
	/**
	 * Starts a channel auto sign-in only when the player record has an ID for the channel and that
	 * ID equals the stored one.
	 */
	private void checkChannelAutoSignIn(JSONObject player, Channel channel) {
		if (player == null) {
			return;
		}
		
		String idKey = player.optString(channel.getIdKey(), new String());
		if (TextUtils.isEmpty(idKey) == false) {
			String savedID = SessionDataManager.getChannelID(getApplicationContext(), channel);
			if (idKey.equals(savedID)) {
				Log.v(TAG, "try to channelSignIn " + channel);
				autoSignIn(channel);
			}
		}
	}
	
	/**
	 * ChannelManager channels run their own auto sign-in and report through responseChannelSignIn,
	 * like the built-in ones. A channel with neither path only gets a warning.
	 */
	private void autoSignIn(Channel channel) {
		Log.v(TAG, "autoSignIn : " + channel);
		IChannel iChannel = ChannelManager.getInstance().getChannel(channel.name());
		if (iChannel != null) {
			iChannel.autoSignIn(new Session.ChannelSignInListener() {
				@Override
				public void onChannelSignIn(Result result, Channel channel) {
					responseChannelSignIn(result, channel);
				}
			});
			return;
		}
		if (Channel.EveryZalvovan == channel) {
			everyZalvovanAutoSignIn();
		} else if (Channel.Facebook == channel) {
			facebookAutoSignIn();
		} else if (Channel.GooglePlus == channel) {
			googlePlusAutoSignIn();
		} else if (Channel.Naver == channel) {
			naverAutoSignIn();
		} else if (Channel.Kakao == channel) {
			kakaoAutoSignIn();
		} else if (Channel.QQ == channel) {
			QQAutoSignIn();
		} else if (Channel.WeChat == channel) {
			weChatAutoSignIn();
		} else if (Channel.CO == channel) {
			COAutoSignIn();
		}
		else {
			Log.w(TAG, "Not implement autoSignIn");
		}
	}
	
	/**
	 * Compares the server's ID for the channel with the stored one, with four outcomes. An empty
	 * server ID signs the channel out locally, and a matching ID needs nothing. A different ID
	 * with the modified-connection setting on and an ID stored returns Cancel and Update options,
	 * first signing out when isDeleteChannelInfo is true; with the setting off, the channel is
	 * signed out instead. A different ID with nothing stored returns null and changes nothing.
	 */
	private List<ChannelConnectOption> checkChannelInformation(
			JSONObject player, Channel channel, boolean isDeleteChannelInfo) {
		if (player == null) {
			return null;
		}
		Log.v(TAG, "checkChannelInformation : " + channel);
		String idKey = player.optString(channel.getIdKey(), new String());
		if (idKey.length() == 0) {
			//채널 로그아웃 처리
			signOut(channel, null);
			return null;
		}
		
		String savedID = SessionDataManager.getChannelID(getApplicationContext(), channel);
		Log.d(TAG, "idKey : " + idKey);
		Log.d(TAG, "savedID : " + savedID);
		if (idKey.equals(savedID)) {
			return null;
		}

		Log.d(TAG, channel.getValue() + "idKey is different");
		if (Session.USE_CHANNEL_CONNECTION_MODIFIED == true) {
			if (savedID != null) {
				if (isDeleteChannelInfo) {
					signOut(channel, null);
				}
				List<ChannelConnectOption> tmpList = new ArrayList<ChannelConnectOption>();
				// getRegion returns the region that signIn has just stored from the player record.
				String gameRegion = getRegion();
				
				ChannelConnectOption one = new ChannelConnectOption(
						Session.ChannelConnectOptionType.Cancel, playerID, channel, idKey, gameRegion);
				tmpList.add(one);
				ChannelConnectOption two = new ChannelConnectOption(
						Session.ChannelConnectOptionType.UpdateChannelConnection, playerID, channel, 
						savedID, gameRegion);
				tmpList.add(two);
				return tmpList;
			}
		} else {
			Log.v(TAG, "USE_CONNECT_CHANNEL_OPTION_CHANNEL_CONNECTION_MODIFIED was set : false");
			signOut(channel, null);
		}
		return null;
	}

	/**
	 * Ordered session stages; value gives the order that compare uses.
	 */
	public enum SessionStatus {
		NONE(0),
		INITIALIZING(1),
		INITIALIZED(2),
		SIGNIN_COMPLETE(3);
		
		int value;
		SessionStatus(int value) {
			this.value = value;
		}
		
		/**
		 * Returns 1, 0 or -1 by value; for example, INITIALIZING.compare(INITIALIZED) is -1.
		 */
		public int compare(SessionStatus status) {
			return this.value > status.getValue() ? 1 : (this.value < status.getValue() ? -1 : 0);
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	
	/**********************************************************************
	 *
	 * Google
	 *
	 **********************************************************************/
	private void googlePlusChannelLogin(final Session.ConnectToChannelListener listener) {
		// The ID and token are stored before the server lookup, because setChannelId later reads
		// the channel token from storage.
		GooglePlusImpl.SignInCallback httpListener = new GooglePlusImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String googlePlusID, String channelAccessToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.GooglePlus, googlePlusID);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.GooglePlus, channelAccessToken);
					requestPlayerInfoByChannelID(Channel.GooglePlus, googlePlusID, listener);
				} else {
					responseOnConnect(Channel.GooglePlus, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		GooglePlusImpl.getInstance().signIn(activity, false, httpListener);
	}
	
	/**
	 * Without the SDK, a listener gets 196611 and nothing is cleared. Otherwise the stored ID and
	 * token are cleared before the SDK signs out, so they are gone even if the SDK reports
	 * failure.
	 */
	private void googlePlusChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.GooglePlus) == false) {
			Log.e(TAG, "GooglePlus SDK not found");
			if (listener != null) {
				Result result = new Result(196611, "GooglePlus SDK not found");
				responseOnDisconenct(Channel.GooglePlus, listener, result);
			}
			return;
		}

		SessionDataManager.setChannelID(getApplicationContext(), Channel.GooglePlus, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.GooglePlus, null);
		GooglePlusImpl.getInstance().signOut(new GooglePlusImpl.SignOutListener() {
			@Override
			public void onSignOut(Result result) {
				if (listener != null) {
					responseOnDisconenct(Channel.GooglePlus, listener, result);
				}
			}
		});
	}
	
	/**
	 * Stores only the ID on success; any token stored earlier stays.
	 */
	private void googlePlusAutoSignIn() {
		Log.v(TAG, "googlePlusAutoSignIn");
		GooglePlusImpl.SignInCallback httpListener = new GooglePlusImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String googlePlusID, String channelAccessToken) {
				if (result.isSuccess() == true) {
					Log.d(TAG, "GooglePlus, autoSignIn is succeed.");
					SessionDataManager.setChannelID(getApplicationContext(), Channel.GooglePlus, googlePlusID);
				} else {
					Log.d(TAG, "GooglePlus, auto signIn is failed.");
				}
				responseChannelSignIn(result, Channel.GooglePlus);
			}
		};
		GooglePlusImpl.getInstance().signIn(activity, true, httpListener);
	}	
	
	/**
	 * The app listener is called on the UI thread when an activity exists. The one-shot listener
	 * from channelLoginByForce is called on the current thread and then removed, so it sees only
	 * the first result after it was set.
	 */
	private void responseChannelSignIn(final Result result, final Channel channel) {
		Log.d(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channel);
		if (channelSignInListener != null) {
			if (activity == null) {
				channelSignInListener.onChannelSignIn(result, channel);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						channelSignInListener.onChannelSignIn(result, channel);
					}
				});
			}
		}
		
		//채널 연결 옵션 선택 중 요청한 자동 로그인 결과를 전달하고 listener를 해제한다.
		if(selectChannelConnectOptionChannelSignInListener != null)
		{
			selectChannelConnectOptionChannelSignInListener.onChannelSignIn(result, channel);
			selectChannelConnectOptionChannelSignInListener = null;
		} 
	}
	
	/**********************************************************************
	 *
	 * Facebook
	 *
	 **********************************************************************/
	private void facebookChannelLogin(final Session.ConnectToChannelListener listener) {
		// Reuses an open Facebook session; otherwise opens one with the login UI and waits for the
		// status callback.
		if (Utils.checkSDK(Channel.Facebook) == false) {
			Log.e(TAG, "Facebook SDK not found");
			Result result = new Result(196611, "Facebook SDK not found");
			responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());
			return;
		}
		
		com.facebook.Session activeSession = com.facebook.Session.getActiveSession();
		if (activeSession != null && activeSession.isOpened() == true)
		{
			// 이미 열려 있는 session이 있는 경우
			requestIDsForBusiness(activeSession, listener);
		}
		else
		{
			// session이 열려 있지 않은 경우
			final com.facebook.Session.StatusCallback callback = new com.facebook.Session.StatusCallback() 
			{
				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) 
				{
					Log.v(TAG, "session : " + session);
					Log.v(TAG, "state : " + state);
					Log.v(TAG, "exception : " + exception);
					
					// Cancellation, either as the cancel exception or as service error code 4201,
					// becomes 131073. Other service errors keep their code under the Facebook
					// domain, and anything else becomes 65539.
					if (exception != null)
					{
						if (exception instanceof FacebookOperationCanceledException)
						{
							Result result = new Result(131073, "Try facebook login. but user canceled");
							responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());							
						} 
						else if (exception instanceof FacebookServiceException)
						{
							int errorCode = ((FacebookServiceException)exception).getRequestError().getErrorCode();
							if (4201 == errorCode)
							{
								Result result = new Result(131073, "Try facebook login. but user canceled");
								responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());							
							}
							else
							{
								Result result = new Result("FACEBOOK_DOMAIN", errorCode, "Facebook service error:" + errorCode);
								responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());							
							}
						}
						else 
						{
							Result result = new Result(65539, "Facebook network Error");
							responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());							
						}
						// The callback removes itself after a final outcome, so later state
						// changes of the session cannot answer the listener twice. Other states
						// are only logged, and the callback stays registered.
						session.removeCallback(this);
					} 
					else if ((session != null) && session.isOpened()) 
					{				
						requestIDsForBusiness(session, listener);
						session.removeCallback(this);
					} 
					else 
					{
						Log.v(TAG, "facebookChannelLogin facebook state : " + state);
					}
				}
			};
			
			activity.runOnUiThread(new Runnable() 
			{							
				@Override
				public void run()
				{
					// user_friends and email are always requested; when the app set a permission
					// list, they are added to that list.
					List<String> permissions = Facebook.facebookPermissions;
					
					if(null != permissions)
					{
						if(!permissions.contains("user_friends"))
						{
							permissions.add("user_friends");						
						}
						else
						{
							Log.v(TAG, "user_friends already included");
						}
							
						if(!permissions.contains("email"))
						{
							permissions.add("email");						
						}
						else
						{
							Log.v(TAG, "email already included");						
						}
					}
					else
					{
						Log.v(TAG, "facebookPermissions is null");
						permissions = new ArrayList<String>();
						permissions.add("user_friends");
						permissions.add("email");
					}

					Log.v(TAG, "permissions : " + permissions);						
					com.facebook.Session.openActiveSession(activity, true, permissions, callback);
				}
			});
		}
	}
	
	/**
	 * Asks the Graph API for /me/ids_for_business and uses the ID whose app id equals this
	 * session's application ID. If no entry matches, it falls back to /me. A missing "data" field
	 * or a null response ends with 65538.
	 */
	private void requestIDsForBusiness(final com.facebook.Session session, final Session.ConnectToChannelListener listener) {
		// /me/ids_for_business로 id 쿼리
		final Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "/me/ids_for_business callback " + response);
				
				if(response == null || response.getGraphObject() == null)
				{
					Result result = new Result(65538, "Facebook response is null");
					responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
				else
				{
					JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
					if(innerJSONObject == null)
					{
						Result result = new Result(65538, "Facebook response is null");
						responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());					
					}
					else
					{
						String sessionApplicationId = session.getApplicationId();
						try {
							if (innerJSONObject.has("data")) 
							{
								boolean isBusinessAPIEnabled = false;
								JSONArray arr = innerJSONObject.getJSONArray("data");
								for(int i=0 ; i<arr.length() ; i++)
								{
									JSONObject obj = arr.getJSONObject(i);
									JSONObject appObj = obj.getJSONObject("app");									
									String appId = appObj.getString("id");
									
									if(sessionApplicationId.equals(appId))
									{
										isBusinessAPIEnabled = true;
										
										String id = obj.getString("id");
										String token = session.getAccessToken();

										StringBuffer buffer = new StringBuffer();
										buffer.append("Facebook");
										buffer.append("\nchannelID : ");
										buffer.append(id);
										Log.d(TAG, buffer.toString());

										SessionDataManager.setChannelID(getApplicationContext(), Channel.Facebook, id);
										SessionDataManager.setChannelToken(getApplicationContext(), Channel.Facebook, token);
										requestPlayerInfoByChannelID(Channel.Facebook, id, listener);
										break;
									}
								}
								
								// Without a matching app entry, the app-scoped ID from /me is used
								// instead.
								if(!isBusinessAPIEnabled)
								{
									Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
									Log.e(TAG, "//                                  ERROR                                   //");
									Log.e(TAG, "// Your application is not set 'Business API'.                            //");
									Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
									Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
									requestFacebookMe(session, listener);
								}
							} 
							else
							{
								Result result = new Result(65538, "Facebook error \"data\" is empty");
								responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());						
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Result result = new Result(196613, "Fail to JSONException");
							responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());
						}
					}
				}				
			}
		};
		
		activity.runOnUiThread(new Runnable() 
		{							
			@Override
			public void run()
			{
				// The request is built and started on the UI thread, with the SDK's HTTP timeout
				// converted from seconds to milliseconds.
				RequestBatch batch = new RequestBatch();
				batch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				batch.add(new Request(session, "/me/ids_for_business", null, HttpMethod.GET, callback));
				batch.executeAsync();
			}
		});
	}
	
	/**
	 * Fallback that takes the ID from /me, stores it with the token and continues with the server
	 * lookup.
	 */
	private void requestFacebookMe(final com.facebook.Session session, final Session.ConnectToChannelListener listener) 
	{
		final Request.Callback callback = new Request.Callback() 
		{
			@Override
			public void onCompleted(Response response) 
			{
				Log.d(TAG, "/me callback :" + response);
				GraphObject graphObject = response.getGraphObject();
				JSONObject jsonObj = graphObject.getInnerJSONObject();
				try {
					if (jsonObj.has("id")) 
					{
						String id = jsonObj.getString("id");
						String token = session.getAccessToken();
						SessionDataManager.setChannelID(getApplicationContext(), Channel.Facebook, id);
						SessionDataManager.setChannelToken(getApplicationContext(), Channel.Facebook, token);

						requestPlayerInfoByChannelID(Channel.Facebook, id, listener);
					} 
					else
					{
						Result result = new Result(65538, "Facebook error \"id\" is empty");
						responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Result result = new Result(196613, "Fail to JSONException");
					responseOnConnect(Channel.Facebook, listener, result, new ArrayList<Session.ChannelConnectOption>());					
				}
			}
		};
		
		activity.runOnUiThread(new Runnable() 
		{							
			@Override
			public void run()
			{
				RequestBatch batch = new RequestBatch();
				batch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				batch.add(new Request(session, "/me", null, HttpMethod.GET, callback));
				batch.executeAsync();
			}
		});
	}
	
	/**
	 * Clears the stored ID and token, then closes an open Facebook session and clears its token
	 * information. Success is reported whether or not a session was open.
	 */
	private void facebookChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.Facebook) == false) {
			if (listener != null) {
				Result result = new Result(196611, "Facebook SDK not found");
				responseOnDisconenct(Channel.Facebook, listener, result);
			}
			return;
		}
		
		SessionDataManager.setChannelID(getApplicationContext(), Channel.Facebook, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.Facebook, null);
		com.facebook.Session facebookSession = com.facebook.Session.getActiveSession();
		if (facebookSession != null) {
			if (facebookSession.isOpened()) {
				facebookSession.closeAndClearTokenInformation();
				Log.d(TAG, "Facebook logout success");
			} else {
				Log.d(TAG, "Facebook session is closed");
			}
		} else {
			Log.d(TAG, "Facebook session is null");
		}
		
		if (listener != null) {
			responseOnDisconenct(Channel.Facebook, listener, new Result(0, "Success"));
		}
	}

	/**
	 * Uses an open session if there is one; otherwise tries to open one with allowLoginUI false,
	 * so no login screen is shown.
	 */
	private void facebookAutoSignIn() {
		com.facebook.Session facebookSession = com.facebook.Session.getActiveSession();
		Log.v(TAG, "try to facebook autoSignIn : " + facebookSession);
		// facebook이 열려 있는지 살펴본다.
		if (facebookSession != null && facebookSession.isOpened() == true) {
			facebookAutoSignInCheckAccessToken(facebookSession);
		} else {
			// facebook이 닫혀 있을 경우
			com.facebook.Session.StatusCallback callback = new com.facebook.Session.StatusCallback() {
				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) {
					Log.v(TAG, "facebook autoSignIn call. state : " + state + ", exception : " + exception);
					if (exception != null) {
						Result result;
						if (exception instanceof FacebookOperationCanceledException) {
							result = new Result(131073, "Try facebook login. but user canceled");
						} else if (exception instanceof FacebookServiceException) {
							int errorCode = ((FacebookServiceException)exception).getRequestError().getErrorCode();
							if (4201 == errorCode) {
								result = new Result(131073, "Try facebook login. but user canceled");
							} else {
								result = new Result("FACEBOOK_DOMAIN", errorCode, "Facebook service error:" + errorCode);
							}
						} else {
							result = new Result(65539, "Facebook network Error");
						}
						
						responseChannelSignIn(result, Channel.Facebook);
						session.removeCallback(this);
					} else if ((session != null) && session.isOpened()) {
						facebookAutoSignInCheckAccessToken(session);
						session.removeCallback(this);
					} else {
						Log.v(TAG, "facebookAutoSignIn facebook state : " + state);
					}
				}
			};
			com.facebook.Session.openActiveSession(activity, false, callback);
		}
	}
	
	/**
	 * Works like requestIDsForBusiness but has no /me fallback, so a missing matching app entry is
	 * a failure. An error the log names as an invalid token also logs the channel out locally.
	 */
	private void facebookAutoSignInCheckAccessToken(final com.facebook.Session session) {
		final Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "/me/ids_for_business callback " + response);
				
				if(response == null)										
				{
					Log.d(TAG, "facebook autoSignIn fail");
					
					Result result = new Result(65538, "Facebook(/me/ids_for_business) response is null");
					responseChannelSignIn(result, Channel.Facebook);
				}
				else
				{
					GraphObject graphObject = response.getGraphObject();
					FacebookRequestError requestError = response.getError();
					if (graphObject == null && requestError == null) {
						Log.d(TAG, "facebook autoSignIn fail");
						Result result = new Result(65538, "Facebook(/me/ids_for_business) GraphObject &  FacebookRequestError is null");
						responseChannelSignIn(result, Channel.Facebook);
					} else if (requestError != null) {
						// The stored credentials are cleared, so the next connect has to sign in
						// to Facebook again.
						if (190 == response.getError().getErrorCode()) {
							Log.v(TAG, "facebook errorCode is EC_INVALID_TOKEN(190). facebook logout");
							facebookChannelLogout(null);
						}
						Log.d(TAG, "facebook autoSignIn fail");
						Result result = new Result(65538, response.getError().toString());
						responseChannelSignIn(result, Channel.Facebook);
					} else {
						JSONObject innerJSONObject = graphObject.getInnerJSONObject();
						if(innerJSONObject == null)
						{
							Log.d(TAG, "facebook autoSignIn fail");							
							Result result = new Result(65538, "Facebook(/me/ids_for_business) innerJSONObject is null");
							responseChannelSignIn(result, Channel.Facebook);		
						}
						else
						{
							String sessionApplicationId = session.getApplicationId();
							try {
								if (innerJSONObject.has("data")) 
								{
									boolean isBusinessAPIEnabled = false;
									JSONArray arr = innerJSONObject.getJSONArray("data");
									for(int i=0 ; i<arr.length() ; i++)
									{
										JSONObject obj = arr.getJSONObject(i);
										JSONObject appObj = obj.getJSONObject("app");									
										String appId = appObj.getString("id");
										
										if(sessionApplicationId.equals(appId))
										{
											isBusinessAPIEnabled = true;
											
											String id = obj.getString("id");
											String token = session.getAccessToken();

											StringBuffer buffer = new StringBuffer();
											buffer.append("Facebook");
											buffer.append("\nchannelID : ");
											buffer.append(id);
											Log.d(TAG, buffer.toString());

											SessionDataManager.setChannelID(getApplicationContext(), Channel.Facebook, id);
											SessionDataManager.setChannelToken(getApplicationContext(), Channel.Facebook, token);
											Log.d(TAG, "facebook autoSignIn success");
											
											Result result = new Result(0, "Success");
											responseChannelSignIn(result, Channel.Facebook);
											break;
										}
									}
									
									if(!isBusinessAPIEnabled)
									{
										Log.e(TAG, "Your application is not set 'Business API'\ncheck 'App-Scoped User ID Sharing'");
										Result result = new Result(65538, "Your application is not set 'Business API'\ncheck 'App-Scoped User ID Sharing'");
										responseChannelSignIn(result, Channel.Facebook);
									}
								}
								else 
								{
									Log.e(TAG, "Facebook error \"data\" is empty");
									Result result = new Result(65538, "Facebook error \"data\" is empty");
									responseChannelSignIn(result, Channel.Facebook);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Result result = new Result(196613, e.getMessage());
								responseChannelSignIn(result, Channel.Facebook);
							}
						}
					}
				}
			}
		};
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch batch = new RequestBatch();
				batch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);
				batch.add(new Request(session, "/me/ids_for_business", null, HttpMethod.GET, callback));
				batch.executeAsync();
			}
		});
	}
	
	/**********************************************************************
	 *
	 * EveryZalvovan
	 *
	 **********************************************************************/
	private void everyZalvovanAutoSignIn() {
		// On success, stores the ID token as the channel ID and the access token as the channel
		// token, then reports the result either way.
		EveryZalvovanImpl.SignInCallback onSignInListener = new EveryZalvovanImpl.SignInCallback() {

			@Override
			public void onSignIn(Result result, String idToken, String accessToken) {
				if (result.isSuccess() == true) {
					Log.d(TAG, "EveryZalvovan, autoSignIn is succeed.");
					SessionDataManager.setChannelID(getApplicationContext(), Channel.EveryZalvovan, idToken);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.EveryZalvovan, accessToken);
				} else {
					Log.d(TAG, "EveryZalvovan, auto signIn is failed.");
				}
				responseChannelSignIn(result, Channel.EveryZalvovan);
			}
		};
		EveryZalvovanImpl.getInstance().autoSignIn(activity, onSignInListener);
	}

	/**
	 * Stores the ID token as the channel ID, then hands it to the server lookup.
	 */
	private void everyZalvovanChannelLogin(final Session.ConnectToChannelListener listener) {
		EveryZalvovanImpl.SignInCallback onSignInListener = new EveryZalvovanImpl.SignInCallback() {

			@Override
			public void onSignIn(Result result, String idToken, String accessToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.EveryZalvovan, idToken);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.EveryZalvovan, accessToken);
					requestPlayerInfoByChannelID(Channel.EveryZalvovan, idToken, listener);
				} else {
					responseOnConnect(Channel.EveryZalvovan, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		EveryZalvovanImpl.getInstance().signIn(activity, onSignInListener);
	}

	/**
	 * Has no SDK check. It clears the helper's cookies, the stored ID, token and persistent token,
	 * and always reports success to a listener.
	 */
	private void everyZalvovanChannelLogout(final Session.DisconnectFromChannelListener listener) {
		Utils.clearEveryZalvovanCookies(activity);
		SessionDataManager.setChannelID(getApplicationContext(), Channel.EveryZalvovan, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.EveryZalvovan, null);
		SessionDataManager.setPersistentToken(getApplicationContext(), null);
		Log.d(TAG, "everyZalvovan logout success");
		if (listener != null) {
			responseOnDisconenct(Channel.EveryZalvovan, listener, new Result(0, "Success"));
		}	
	}

	/**********************************************************************
	 *
	 * KakaoTalk
	 *
	 **********************************************************************/
	private void kakaoAutoSignIn() {
		// Restores a persisted Kakao sign-in; after success the token is read from the helper.
		Log.v(TAG, "kakao auto SignIn start");
		final KakaoImpl kakaoImpl = KakaoImpl.getInstance();
		kakaoImpl.persistedSignIn(getApplicationContext(), new KakaoImpl.SignInCallback() {		
			@Override
			public void onSignIn(Result result, String userId) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.Kakao, userId);
					String token = kakaoImpl.getAccessToken();
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.Kakao, token);
				}
				responseChannelSignIn(result, Channel.Kakao);
			}
		});
	}
	
	/**
	 * Follows the same pattern as the other channels: store the user ID and token, then look up
	 * the mappings on the server.
	 */
	private void kakaoChannelLogin(final Session.ConnectToChannelListener listener) {
		KakaoImpl.SignInCallback callback = new KakaoImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String userId) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.Kakao, userId);
					String token = KakaoImpl.getInstance().getAccessToken();
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.Kakao, token);
					requestPlayerInfoByChannelID(Channel.Kakao, userId, listener);
				} else {
					responseOnConnect(Channel.Kakao, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		KakaoImpl.getInstance().signIn(activity, callback);
	}

	/**
	 * Without the SDK, the error goes to responseOnDisconenct, which ignores a null listener.
	 */
	private void kakaoChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.Kakao) == false) {
			Result result = new Result(196611, "Kakao SDK is not included.");
			responseOnDisconenct(Channel.Kakao, listener, result);
			return;
		}
		
		SessionDataManager.setChannelID(getApplicationContext(), Channel.Kakao, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.Kakao, null);
		KakaoImpl kakaoImpl = KakaoImpl.getInstance();
		kakaoImpl.signOut(getApplicationContext(), new KakaoImpl.SignOutListener() {
			@Override
			public void onSignOut(Result result) {
				Log.d(TAG, "kakao logout complete");
				if (listener != null) {
					responseOnDisconenct(Channel.Kakao, listener, result);
				}
			}
		});
	}
	
	/**********************************************************************
	 *
	 * Naver
	 *
	 **********************************************************************/
	private void naverAutoSignIn() {
		// Unlike the other auto sign-ins, nothing is stored here; the result is only forwarded.
		Log.v(TAG, "naverAutoSignIn. activity : " + activity);
		NaverImpl.AutoSignInCallback listener = new NaverImpl.AutoSignInCallback() {
			@Override
			public void onSignIn(Result result) {
				Log.v(TAG, "naverAutoSignIn : " + result);
				responseChannelSignIn(result, Channel.Naver);
			}
		};
		NaverImpl.getInstance().autoSignIn(activity, listener);
	}
	
	private void naverChannelLogin(final Session.ConnectToChannelListener listener) {
		NaverImpl.SignInCallback callback = new NaverImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String userId, String accessToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.Naver, userId);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.Naver, accessToken);
					requestPlayerInfoByChannelID(Channel.Naver, userId, listener);
				} else {
					responseOnConnect(Channel.Naver, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		NaverImpl.getInstance().signIn(activity, callback);
	}

	/**
	 * The SDK sign-out runs on the UI thread, after the stored ID and token are cleared.
	 */
	private void naverChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.Naver) == false) {
			Result result = new Result(196611, "Naver SDK is not included.");
			responseOnDisconenct(Channel.Naver, listener, result);
			return;
		}
		
		SessionDataManager.setChannelID(getApplicationContext(), Channel.Naver, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.Naver, null);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NaverImpl.getInstance().signOut(getApplicationContext(), new KakaoImpl.SignOutListener() {
					@Override
					public void onSignOut(Result result) {
						Log.d(TAG, "Naver logout complete");
						if (listener != null) {
							responseOnDisconenct(Channel.Naver, listener, result);
						}
					}
				});
			}
		});
	}
	
	/**********************************************************************
	 *
	 * QQ
	 *
	 **********************************************************************/
	private void QQChannelLogin(final Session.ConnectToChannelListener listener) {
		// QQ and WeChat both go through MSDKImpl, with the same store-then-lookup sequence as the
		// other channels.
		MSDKImpl.SignInCallback httpListener = new MSDKImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String QQId, String channelAccessToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.QQ, QQId);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.QQ, channelAccessToken);
					requestPlayerInfoByChannelID(Channel.QQ, QQId, listener);
				} else {
					responseOnConnect(Channel.QQ, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		MSDKImpl.getInstance().QQSignIn(httpListener);
	}
	
	/**
	 * Clears the stored ID and token before MSDKImpl signs out.
	 */
	private void QQChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.QQ) == false) {
			Log.v(TAG, "MSDK not found");
			if (listener != null) {
				Result result = new Result(196611, "MSDK not found");
				responseOnDisconenct(Channel.QQ, listener, result);
			}
			return;
		}

		SessionDataManager.setChannelID(getApplicationContext(), Channel.QQ, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.QQ, null);
		MSDKImpl.getInstance().signOut(new MSDKImpl.SignOutCallback() {
			@Override
			public void onSignOut(Result result) {
				if (listener != null) {
					responseOnDisconenct(Channel.QQ, listener, result);
				}
			}
		});
	}	
	
	/**
	 * Stores both the ID and the token on success, then reports the result either way.
	 */
	private void QQAutoSignIn() {
		Log.v(TAG, "QQAutoSignIn start");
		MSDKImpl.getInstance().QQAutoSignIn(new MSDKImpl.SignInCallback() {
			
			@Override
			public void onSignIn(Result result, String channelID, String channelToken) {
				Log.v(TAG, "QQAutoSignIn end : " + result);
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.QQ, channelID);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.QQ, channelToken);
				}
				responseChannelSignIn(result, Channel.QQ);
			}
		});
	}
	
	/**********************************************************************
	 *
	 * WeChat
	 *
	 **********************************************************************/
	private void WeChatChannelLogin(final Session.ConnectToChannelListener listener) {
		// isCalledConnectToChannelWeChat, set by connectToChannel, lets onResume clear the busy
		// flag for this path.
		MSDKImpl.SignInCallback httpListener = new MSDKImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String weChatID, String channelAccessToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.WeChat, weChatID);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.WeChat, channelAccessToken);
					requestPlayerInfoByChannelID(Channel.WeChat, weChatID, listener);
				} else {
					responseOnConnect(Channel.WeChat, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		MSDKImpl.getInstance().WeChatSignIn(httpListener);
	}
	
	/**
	 * Uses the same MSDKImpl sign-out as QQ, clearing WeChat's stored ID and token.
	 */
	private void weChatChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.WeChat) == false) {
			Log.v(TAG, "MSDK not found");
			if (listener != null) {
				Result result = new Result(196611, "MSDK not found");
				responseOnDisconenct(Channel.WeChat, listener, result);
			}
			return;
		}

		SessionDataManager.setChannelID(getApplicationContext(), Channel.WeChat, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.WeChat, null);
		MSDKImpl.getInstance().signOut(new MSDKImpl.SignOutCallback() {
			@Override
			public void onSignOut(Result result) {
				if (listener != null) {
					responseOnDisconenct(Channel.WeChat, listener, result);
				}
			}
		});
	}	
	
	/**
	 * Works like QQAutoSignIn, storing and reporting under Channel.WeChat.
	 */
	private void weChatAutoSignIn() {
		Log.v(TAG, "WeChatAutoSignIn start");
		MSDKImpl.getInstance().weChatAutoSignIn(new MSDKImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String channelID, String channelToken) {
				Log.v(TAG, "WeChatAutoSignIn end : " + result);
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.WeChat, channelID);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.WeChat, channelToken);
				}
				responseChannelSignIn(result, Channel.WeChat);
			}
		});
	}
	
	/**********************************************************************
	 *
	 * CO
	 *
	 **********************************************************************/
	private void COChannelLogin(final Session.ConnectToChannelListener listener) {
		// On success, stores the ID and token before the server lookup, because setChannelId reads
		// the token from storage.
		COImpl.SignInCallback httpListener = new COImpl.SignInCallback() {
			@Override
			public void onSignIn(Result result, String channelID, String channelAccessToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.CO, channelID);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.CO, channelAccessToken);
					requestPlayerInfoByChannelID(Channel.CO, channelID, listener);
				} else {
					responseOnConnect(Channel.CO, listener, result, new ArrayList<Session.ChannelConnectOption>());
				}
			}
		};
		COImpl.getInstance().signIn(httpListener);
	}
	
	/**
	 * Without the SDK, a listener gets 196611; otherwise the stored values are cleared before
	 * COImpl signs out.
	 */
	private void COChannelLogout(final Session.DisconnectFromChannelListener listener) {
		if (Utils.checkSDK(Channel.CO) == false) {
			Log.v(TAG, "COSDK not found");
			if (listener != null) {
				Result result = new Result(196611, "COSDK not found");
				responseOnDisconenct(Channel.CO, listener, result);
			}
			return;
		}

		SessionDataManager.setChannelID(getApplicationContext(), Channel.CO, null);
		SessionDataManager.setChannelToken(getApplicationContext(), Channel.CO, null);
		COImpl.getInstance().signOut(new COImpl.SignOutCallback() {
			@Override
			public void onSignOut(Result result) {
				if (listener != null) {
					responseOnDisconenct(Channel.CO, listener, result);
				}
			}
		});
	}		
	/**
	 * Stores the ID and token on success, then reports through responseChannelSignIn either way.
	 */
	private void COAutoSignIn() {
		Log.v(TAG, "COAutoSignIn start");
		COImpl.getInstance().autoSignIn(new COImpl.SignInCallback() {
			
			@Override
			public void onSignIn(Result result, String channelID, String channelToken) {
				if (result.isSuccess() == true) {
					SessionDataManager.setChannelID(getApplicationContext(), Channel.CO, channelID);
					SessionDataManager.setChannelToken(getApplicationContext(), Channel.CO, channelToken);
				}
				Log.v(TAG, "COAutoSignIn end : " + result);
				responseChannelSignIn(result, Channel.CO);
			}
		});		
	}	
	
	
	
}
