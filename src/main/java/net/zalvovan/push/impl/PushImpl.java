/*
 * Singleton that drives device push setup and push settings. initialize checks manifest
 * permissions, reads the sender ID and the session's push URL, and starts GCM registration. Most
 * other calls then require that URL and a registration ID handed in through setRegistrationId,
 * send an asynchronous HTTP request through PushNetwork, and report back through listener
 * callbacks. Per-player and per-world allow settings travel as integer codes of 1000000 plus three
 * decimal digits (notice, game, night notice); these are cached through PushDataManager and
 * rebuilt by generateAllowCode. Local notifications are scheduled with AlarmManager against a
 * service intent, using IDs from a persisted counter and filtered by a stored per-ID on/off list.
 */
package net.zalvovan.push.impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Push;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.push.LocalPushService;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, reached through getInstance; the private constructor keeps the
 * holder's instance the only one.
 */
public class PushImpl {
	public static final String TAG = "ZalvovanS.Push";

	/**
	 * Base URL for push server calls, set only by init from the session's "pushUrl" entry; while
	 * it is empty, every call guarded by isExistPushUrl reports Not initialized.
	 */
	private String pushUrl;

	/**
	 * Platform registration ID supplied through setRegistrationId; update, allow-update and
	 * world-update calls refuse to run while it is empty, and updatePushInfo persists it after a
	 * successful post.
	 */
	private String registrationId;
	/**
	 * Sender ID for GCM registration; a value from setSenderId wins, otherwise init or
	 * checkSenderId fills it from the net.zalvovan.push.senderId meta-data.
	 */
	private String senderId;
	/**
	 * Listener from the last initialize call that reached init; init reports failures on it
	 * directly, and getInitializeListener hands it to other code.
	 */
	private InitializeListener initializeListener;
	/**
	 * When true, updatePushInfo always posts, ignoring the cached snapshot comparison.
	 */
	private boolean isForceUpdate = false;
	private boolean isUsePushUi = true;

	/**
	 * Stored player allow flag value that isCanUseNotification treats as push switched off.
	 */
	private static final int PUSH_CONFIG_OFF = 1;

	/**
	 * Quiet-hour bounds set through setIgnoreTime and kept within 0 to 24; this class only stores
	 * and returns them.
	 */
	private int ignoreStartHour = 0;
	private int ignoreEndHour = 0;

	/**
	 * Private so the holder's single instance is the only one created.
	 */
	private PushImpl() {
	}

	/**
	 * Holder idiom: the instance is built when this nested class is first loaded, on the first
	 * getInstance call, and the JVM runs that class initialization once.
	 */
	private static class PushImplHolder {
		static final PushImpl instance = new PushImpl();
	}

	public static PushImpl getInstance() {
		return PushImplHolder.instance;
	}

	/**
	 * Collects every missing uses-permission into one message and logs it once at the end,
	 * returning false when any required permission is absent and true otherwise.
	 */
	private boolean checkPermission(Context context) {
		boolean isAllPermissionDefined = true;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("You are not setting uses-permission\n");
		stringBuffer.append("please check your AndroidManifest.xml\n");
		if (!Utils.checkPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			stringBuffer.append("<uses-permission android:name=\"");
			stringBuffer.append(android.Manifest.permission.ACCESS_NETWORK_STATE);
			stringBuffer.append("\" />\n");
			isAllPermissionDefined = false;
		}
		if (!Utils.checkPermission(context, Manifest.permission.INTERNET)) {
			stringBuffer.append("<uses-permission android:name=\"");
			stringBuffer.append(Manifest.permission.INTERNET);
			stringBuffer.append("\" />\n");
			isAllPermissionDefined = false;
		}
		if (!Utils.checkPermission(context, Manifest.permission.WAKE_LOCK)) {
			stringBuffer.append("<uses-permission android:name=\"");
			stringBuffer.append(Manifest.permission.WAKE_LOCK);
			stringBuffer.append("\" />\n");
			isAllPermissionDefined = false;
		}
		// SYSTEM_ALERT_WINDOW is added to the message when missing but does not clear
		// isAllPermissionDefined, so on its own it neither fails the check nor causes the message
		// to be logged.
		if (!Utils.checkPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			stringBuffer.append("<uses-permission android:name=\"");
			stringBuffer.append(Manifest.permission.SYSTEM_ALERT_WINDOW);
			stringBuffer.append("\" />\n");
		}
		// GCM needs both the c2dm receive permission and the app-specific C2D_MESSAGE permission,
		// whose name is built from the package name at run time.
		if (!Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
			stringBuffer.append("<uses-permission android:name=\"com.google.android.c2dm.permission.RECEIVE\" />\n");
			isAllPermissionDefined = false;
		}
		String packageName = context.getPackageName();
		if (!Utils.checkPermission(context, packageName + ".permission.C2D_MESSAGE")) {
			stringBuffer.append("<uses-permission android:name=\"");
			stringBuffer.append(packageName);
			stringBuffer.append(".permission.C2D_MESSAGE\" />\n");
			isAllPermissionDefined = false;
		}
		if (!isAllPermissionDefined) {
			Log.e(TAG, stringBuffer.toString());
			return false;
		}
		return true;
	}

	/**
	 * Runs only after initialize has validated context, listener and permissions. Each failure is
	 * reported on the listener followed by a return; on the success path nothing is called on the
	 * listener here, because GCMRegistrar.register only starts registration asynchronously.
	 */
	private void init(final Context context, InitializeListener initializeListener) {
		this.initializeListener = initializeListener;

		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = context.getApplicationContext()
					.getPackageManager()
					.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// A NameNotFoundException leaves applicationInfo null, and that case is reported with the
		// same code as the later configuration failures.
		if (applicationInfo == null) {
			initializeListener.onInitialized(new Result(65537, "applicationInfo is null"));
			return;
		}

		// SenderID를 가져옴
		if (TextUtils.isEmpty(senderId)) {
			// metaData is null when the application declares no meta-data at all, so it is
			// checked first.
			senderId = applicationInfo.metaData == null ? null
					: applicationInfo.metaData.getString("net.zalvovan.push.senderId");
			// Reached when the meta-data is missing or empty and no sender ID was set earlier; the
			// logged text shows the manifest entry that supplies it.
			if (TextUtils.isEmpty(senderId)) {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("senderId is null\n");
				stringBuffer.append("please check your AndroidManifest.xml\n");
				stringBuffer.append("<meta-data\n");
				stringBuffer.append("android:name=\"");
				stringBuffer.append("net.zalvovan.push.senderId");
				stringBuffer.append("\"\n");
				stringBuffer.append("android:value=\"@string/senderId\"/>\n");
				Log.e(TAG, stringBuffer.toString());
				initializeListener
						.onInitialized(new Result(65537, "Initialize failure - senderId is null"));
				return;
			}
		}
		// The session must already hold a "pushUrl" entry; on failure pushUrl stays empty, so
		// guarded calls keep reporting Not initialized until a later init succeeds.
		pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
		if (TextUtils.isEmpty(pushUrl)) {
			initializeListener.onInitialized(new Result(65537, "push_url is null"));
			return;
		}

		// checkDevice and checkManifest throw when the device or manifest cannot use GCM; those
		// two exception types become a failure result, and register is skipped because it comes
		// after them.
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);

			// Platform에 등록
			GCMRegistrar.register(context, senderId);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			initializeListener.onInitialized(new Result(65538, e.getMessage()));
		} catch (IllegalStateException e) {
			e.printStackTrace();
			initializeListener.onInitialized(new Result(65538, e.getMessage()));
		}
	}

	/**
	 * Rebuilds the local on/off list from the JSON array saved by PushDataManager, each element
	 * holding notificationID and isUse. Empty storage yields an empty list, and a parse error
	 * stops the loop and returns the entries read before it.
	 */
	private static List<Push.UsePush> getUsePushList(Context context) {
		PushDataManager pushDataManager = new PushDataManager(context);
		String pushJsonData = pushDataManager.loadUseLocalNotifications();
		List<Push.UsePush> list = new ArrayList<Push.UsePush>();
		try {
			if (!TextUtils.isEmpty(pushJsonData)) {
				JSONArray jsonArray = new JSONArray(pushJsonData);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					boolean isUse = jsonObject.getBoolean("isUse");
					int notificationID = jsonObject.getInt("notificationID");
					list.add(new Push.UsePush(notificationID, isUse));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Defaults to allowed: an ID with no stored entry returns true, and when several entries share
	 * the ID, any one with isUse false blocks it.
	 */
	public static boolean isCanUseLocalNotification(Context context, int notificationID) {
		for (Push.UsePush usePush : getUsePushList(context)) {
			if (usePush.getNotificationID() == notificationID) {
				if (!usePush.isUse()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Cancels by rebuilding a PendingIntent with the same request code and a LocalPushService
	 * intent; AlarmManager drops the alarms whose PendingIntent matches it. Returns true and logs
	 * success whether or not a matching alarm existed.
	 */
	public boolean cancelLocalNotification(Context context, int localNotificationID) {
		PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, new Intent(context,
				LocalPushService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		Log.v(TAG, "Cancel local notification success");
		return true;
	}

	/**
	 * Schedules one RTC_WAKEUP alarm sec seconds ahead that starts a service carrying message,
	 * notificationId, soundFileName and the custom extras. Returns the generated local ID, which
	 * is also the PendingIntent request code and the value to pass to cancelLocalNotification, or
	 * -1 when the notification ID is switched off or the time is rejected.
	 */
	public int setLocalNotification(Context ctx, int sec, String message, int notificationID, String soundFileName,
			Map<String, Object> custom)
	{
		if (!isCanUseLocalNotification(ctx, notificationID)) {
			Log.d(TAG, "Can not excute setLocalNotification. cause of setting.\nnotificationId=" + notificationID
					+ ", isUse=false");
			return -1;
		}
		// A class name in the net.zalvovan.local.push.custom meta-data replaces LocalPushService
		// as the target; if that class cannot be loaded, the default service is used.
		String packageName = Utils.getMetaDataString(ctx, "net.zalvovan.local.push.custom");
		Intent intent;
		if (TextUtils.isEmpty(packageName)) {
			intent = new Intent(ctx, LocalPushService.class);
		} else {
			try {
				Class<?> clazz = Class.forName(packageName);
				intent = new Intent(ctx, clazz);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "set Zalvovan LocalPushService");
				intent = new Intent(ctx, LocalPushService.class);
			}
		}
		intent.putExtra("message", message);
		intent.putExtra("notificationId", notificationID);
		intent.putExtra("soundFileName", soundFileName);
		// Only String, Integer, Long and Boolean keep their type as extras; anything else is
		// stored as its String.valueOf text, so a Double 1.5 arrives as the string "1.5" and a
		// null value as "null".
		if (custom != null) {
			for (String key : custom.keySet()) {
				Object value = custom.get(key);
				if (value instanceof String) {
					intent.putExtra(key, (String) value);
				} else if (value instanceof Integer) {
					intent.putExtra(key, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					intent.putExtra(key, ((Long) value).longValue());
				} else if (value instanceof Boolean) {
					intent.putExtra(key, ((Boolean) value).booleanValue());
				} else {
					intent.putExtra(key, String.valueOf(value));
				}
			}
		}

		// The counter is advanced and saved here, before the time check below, so a call that the
		// check rejects still uses up an ID.
		int localNotificationID = generateLocalNotificationID(ctx);
		// FLAG_CANCEL_CURRENT discards any existing PendingIntent with this request code, so the
		// new extras are the ones delivered.
		PendingIntent pendingIntent = PendingIntent.getService(ctx, localNotificationID, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		long currentTimeMillis = System.currentTimeMillis();
		// sec * 1000L is computed as a long, so the int sec cannot overflow in the multiplication.
		long triggerAtMillis = currentTimeMillis + sec * 1000L;
		// True only when sec is negative or the sum overflows a long; for example, sec = -10 gives
		// a trigger 10000 ms before now, and the call returns -1.
		if (currentTimeMillis > triggerAtMillis) {
			String errorMsg = "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.";
			Log.e(TAG, errorMsg);
			return -1;
		}
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("alarmManager setting.\n");
		stringBuffer.append("currentTimeMillis : ").append(currentTimeMillis).append("\n");
		stringBuffer.append("triggerAtMillis : ").append(triggerAtMillis).append("\n");
		stringBuffer.append("localNotificationID : ").append(localNotificationID);
		Log.d(TAG, stringBuffer.toString());
		return localNotificationID;
	}

	/**
	 * IDs come from a persisted counter: load the last ID, add one, save the result and return it.
	 * Starting from a stored 5, the next call returns 6 and leaves 6 stored.
	 */
	private int generateLocalNotificationID(Context ctx) {
		PushDataManager pushDataManager = new PushDataManager(ctx);
		int pastNotificationID = pushDataManager.loadCurrentLocalNotificationID();
		// An int cannot exceed MAX_VALUE, so this fires only at exactly MAX_VALUE; it restarts
		// from 0 so the next ID is 1 instead of wrapping to MIN_VALUE.
		if (Integer.MAX_VALUE <= pastNotificationID) {
			pastNotificationID = 0;
			Log.d(TAG, "Saved current Local Notification ID is max value. set default");
		}
		// A stored 20140626 is moved to 20140627, so the returned ID becomes 20140628 and this
		// generator never hands out 20140627.
		if (20140626 == pastNotificationID) {
			pastNotificationID = 20140627;

			StringBuffer sb = new StringBuffer();
			sb.append("Saved current Local Notification ID is already defined value. set another value.");
			sb.append("\ncurrent value : ").append(pastNotificationID);
			sb.append("\nchanged value : ").append(20140627);
			Log.d(TAG, sb.toString());
		}
		int currentNotificationID = pastNotificationID + 1;
		Log.d(TAG, "Generate localNotificationID : " + currentNotificationID);
		pushDataManager.saveCurrentLocalNotificationID(currentNotificationID);
		return currentNotificationID;
	}

	/**
	 * The checks run in order: context, listener, permissions, then init. A null context is
	 * reported only when a listener exists, and a null listener ends the call with just a log
	 * line.
	 */
	public void initialize(final Context context, InitializeListener initializeListener) {
		if (context == null) {
			Log.e(TAG, "Context is null");
			if (initializeListener != null) {
				initializeListener.onInitialized(new Result(196610,
						"Context is null"));
			}
			return;
		}

		if (initializeListener == null) {
			Log.e(TAG, "initializeListener is null");
			return;
		}

		if (!checkPermission(context)) {
			Log.e(TAG, "Permission is required");
			if (initializeListener != null) {
				initializeListener.onInitialized(new Result(196612,
						"Permission is required"));
			}
			return;
		}

		init(context, initializeListener);
	}

	/**
	 * onDestroy is called only when GCM reports an existing registration; any exception from
	 * either call is printed and swallowed.
	 */
	public void destroy(Context context) {
		try {
			if (GCMRegistrar.isRegistered(context)) {
				GCMRegistrar.onDestroy(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serves as the initialization check for the server calls that post to pushUrl.
	 */
	private boolean isExistPushUrl() {
		if (TextUtils.isEmpty(pushUrl)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the current player's stored allow flag and returns false only when it equals
	 * PUSH_CONFIG_OFF (1); any other stored value gives true.
	 */
	public static boolean isCanUseNotification(Context context) {
		PushDataManager pushDataManager = new PushDataManager(context);
		return !(PUSH_CONFIG_OFF == pushDataManager.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID()));
	}

	/**
	 * Decodes a world allow code: it removes the 1000000 offset and reads the hundreds, tens and
	 * units digits as notice, game and night notice, where 0 is OFF and any other value ON.
	 * Example: 1000101 gives 101, so notice ON, game OFF and night notice ON.
	 */
	private Push.WorldAllowPushNotification createWorldAllowPushNotification(String worldID, int group) {
		group = group - 1000000;
		Push.AllowPushNotification n = (group / 10 / 10 == 0) ? Push.AllowPushNotification.OFF
				: Push.AllowPushNotification.ON;
		Push.AllowPushNotification g = (group / 10 % 10 == 0) ? Push.AllowPushNotification.OFF
				: Push.AllowPushNotification.ON;
		Push.AllowPushNotification ni = (group % 10 == 0) ? Push.AllowPushNotification.OFF
				: Push.AllowPushNotification.ON;
		return new Push.WorldAllowPushNotification(worldID, n, g, ni);
	}

	/**
	 * Callback for initialize; it receives every failure result from the checks and from init.
	 */
	public interface InitializeListener {
		void onInitialized(Result result);
	}

	/**
	 * Callback for getPushInfo, which passes the server's device object on success and null
	 * otherwise.
	 */
	public interface GetRegistedDataListener {
		void onReceived(Result result, JSONObject pushInfo);
	}

	/**
	 * Fetches the server record for this device. Each guard reports a coded result and returns.
	 * After the request, the response must carry errorCode 0 for the device object to be passed
	 * on; a missing errorCode counts as -1.
	 */
	public void getPushInfo(final Context context, final GetRegistedDataListener getRegistedDataListener) {
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if (getRegistedDataListener != null) {
				getRegistedDataListener.onReceived(new Result(196611,
						"usePush is false. If you use this API, set usePush true first"), null);
			}
			return;
		}
		if (!isExistPushUrl()) {
			Log.e(TAG, "Not initialized");
			if (getRegistedDataListener != null) {
				getRegistedDataListener.onReceived(new Result(65537,
						"Not initialized"), null);
			}
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			if (getRegistedDataListener != null) {
				getRegistedDataListener.onReceived(new Result(196610,
						"Context is null"), null);
			}
			return;
		}
		SessionImpl sessionImpl = SessionImpl.getInstance();
		// The Android ID serves as the device key; when it is empty, the session's own device key
		// is used instead.
		String deviceKey = Utils.getAndroidID(context);
		if (TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "getPushInfo. AndroidID is null");
			deviceKey = sessionImpl.getDeviceKey();
		}

		HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int errorCode = jsonObject.optInt("errorCode", -1);
						if (errorCode == 0) {
							// optJSONObject gives null when the response has no device object, so
							// a success result can arrive with a null pushInfo.
							JSONObject pushInfo = jsonObject.optJSONObject("device");
							Log.i(TAG, "pushInfo : " + pushInfo);
							getRegistedDataListener.onReceived(result, pushInfo);
						} else {
							result = new Result(65538,
									"get push data server error. errorCode : " + errorCode);
							getRegistedDataListener.onReceived(result, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
						getRegistedDataListener.onReceived(result, null);
					}
				} else {
					getRegistedDataListener.onReceived(result, null);
				}
			}
		};
		PushNetwork.getDevicesV3(pushUrl, deviceKey, listener);
	}

	/**
	 * Synchronous: reads the stored local on/off list and reports success every time, even when
	 * the list is empty.
	 */
	public void getUsePushNotificationList(Context context,
			Push.GetUsePushNotificationListListener getUsePushNotificationListListener) {
		List<Push.UsePush> usePushList = getUsePushList(context);
		Result result = new Result(0, "Success");
		getUsePushNotificationListListener.onGet(result, usePushList);
	}

	/**
	 * Delivers update results on the UI thread through the session's Activity when one exists;
	 * without an Activity, the listener runs on the calling thread. A null listener drops the
	 * result silently.
	 */
	private void responseOnUpdate(final UpdatePushListener updatePushListener, final Result result) {
		if (updatePushListener != null) {
			Activity activity = SessionImpl.getInstance().getActivity();
			if (activity == null) {
				Log.e(TAG, "activity is null");
				updatePushListener.onUpdated(result);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updatePushListener.onUpdated(result);
					}
				});
			}
		}
	}

	/**
	 * Callback for updatePushInfo and the server form of setUsePushNotification; results reach it
	 * only through responseOnUpdate.
	 */
	public interface UpdatePushListener {
		void onUpdated(Result result);
	}

	/**
	 * Shorthand that registers with operateType "U"; all other arguments are passed through
	 * unchanged.
	 */
	public void updatePushInfo(final Context context, List<String> gcmIDList, final String userKey, int partition,
			String gameCode, String gameToken, final UpdatePushListener updatePushListener) {
		updatePushInfo(context, gcmIDList, userKey, partition, gameCode, gameToken, "U", updatePushListener);
	}
	
	/**
	 * Registers or unregisters this device with the push server, skipping the request when nothing
	 * has changed since the last successful post. The change check compares a snapshot string of
	 * SDK version, player, registration ID, app version, locale, country codes, region and time
	 * zone with the saved one. The world allow flag must also already match the operation.
	 */
	public void updatePushInfo(final Context context, List<String> gcmIDList, final String userKey, int partition,
			String gameCode, String gameToken, final String operateType, final UpdatePushListener updatePushListener) {
		Result errorResult = null;
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			errorResult = new Result(196611, "usePush is false. If you use this API, set usePush true first");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (!isExistPushUrl()) {
			Log.e(TAG, "Not initialized");
			errorResult = new Result(65537, "Not initialized");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			errorResult = new Result(196610, "Context is null");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (gameToken == null) {
			Log.e(TAG, "gameToken is null");
			errorResult = new Result(196609, "gameToken is null");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			errorResult = new Result(65538, "registrationId is null");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		// operateType "U" adds the world allow flag, "D" removes it
		boolean isAllSame = false;
		// Stays true when there is no world or when operateType is neither U nor D, so in those
		// cases only the snapshot and isForceUpdate decide. For U it is true when a flag is
		// already stored for this player and world; for D it is true when none is stored.
		boolean isWorldAllowedWhenUtype = true;
		SessionImpl sessionImpl = SessionImpl.getInstance();
		StringBuilder stringBuilder= new StringBuilder();
		stringBuilder.append("SDKVersion=").append(Configuration.getSDKVersion());
		stringBuilder.append(",PlayerID=").append(userKey);
		stringBuilder.append(",RegistrationID=").append(registrationId);
		stringBuilder.append(",AppVersion=").append(Utils.getAppVersion(context));
		stringBuilder.append(",Locale=").append(Locale.getDefault().toString());
		stringBuilder.append(",CountryCode=").append(sessionImpl.getCountryCode());
		stringBuilder.append(",JoinedCountryCode=").append(sessionImpl.getJoinedCountryCode());
		stringBuilder.append(",Region=").append(sessionImpl.getRegion());
		stringBuilder.append(",TimeZone=").append(Utils.getTimeZoneOnLog());
		final String currentPushInfo = stringBuilder.toString();
		final PushDataManager pushDataManager = new PushDataManager(context.getApplicationContext());
		String pastPushInfo = pushDataManager.loadPushInfo();
		// With no saved snapshot, isAllSame stays false, so the first call always posts.
		if (!TextUtils.isEmpty(pastPushInfo)) {
			isAllSame = currentPushInfo.equals(pastPushInfo);
		}

		final String worldID = sessionImpl.getWorld();
		if (worldID != null) {
			if (operateType.equalsIgnoreCase("U")) {
				isWorldAllowedWhenUtype = pushDataManager.isContainPushAllowFlag(userKey, worldID);
			} else if (operateType.equalsIgnoreCase("D")) {
				isWorldAllowedWhenUtype = !pushDataManager.isContainPushAllowFlag(userKey, worldID);
			}
		}

		// Example: an unchanged snapshot, operateType U, a world flag already stored and
		// isForceUpdate false give an immediate Success with no request; a change in locale or
		// time zone text changes the snapshot and forces a post.
		if (!isForceUpdate && isAllSame && isWorldAllowedWhenUtype) {
			Log.v(TAG, currentPushInfo + "\nall data is equals. not updated");
			responseOnUpdate(updatePushListener, new Result(0, "Success"));
		} else {
			HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
				@Override
				public void onReceive(final Result result, String response) {
					if (result.isSuccess()) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int errorCode = jsonObject.optInt("errorCode", -1);
							if (errorCode == 0) {
								// Saved only after the server answers errorCode 0, so a failed
								// post keeps the old snapshot and the next call posts again.
								pushDataManager.saveRegistrationId(registrationId);
								pushDataManager.savePushInfo(currentPushInfo);

								if (operateType.equalsIgnoreCase("U")) {
									if (!pushDataManager.isContainPushAllowFlag(userKey, worldID)) {
										// 1000000 + 110 is the code with notice and game ON and
										// night notice OFF; it is written only when the world has
										// no flag yet, so an existing code is kept.
										pushDataManager.savePushAllowFlag(userKey, worldID, 1000000 + 110);
									}
								} else if (operateType.equalsIgnoreCase("D")) {
									if (pushDataManager.isContainPushAllowFlag(userKey, worldID)) {
										// For D, an existing world flag is overwritten with -1.
										pushDataManager.savePushAllowFlag(userKey, worldID, -1);
									}
								}
								responseOnUpdate(updatePushListener, result);
								ZalvovanLog.updatePush();
							} else {
								Result errorResult = new Result(65538, "Push update error code : "
										+ errorCode);
								responseOnUpdate(updatePushListener, errorResult);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Result errorResult = new Result(196613, e.getMessage());
							responseOnUpdate(updatePushListener, errorResult);
						}
					} else {
						Result errorResult = new Result(65538, "Push update error " + result);
						responseOnUpdate(updatePushListener, errorResult);
					}
				}
			};
			PushNetwork.postDevicesV3(pushUrl, registrationId, gameCode, partition, userKey, gameToken,
					Utils.getAppVersion(context), operateType, httpAsyncTaskListener);
		}
	}

	/**
	 * Local only: saves the on/off choice for one local notification ID, which
	 * isCanUseLocalNotification and setLocalNotification then honour, and reports success
	 * synchronously.
	 */
	public void setUsePushNotification(Context ctx, boolean isUse, int notificationID,
			Push.SetUsePushNotificationListener setUsePushNotificationListener) {
		PushDataManager pushDataManager = new PushDataManager(ctx);
		pushDataManager.saveUseLocalNotifications(isUse, notificationID);

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Saved usePushNotification");
		stringBuffer.append(" use : ").append(isUse);
		stringBuffer.append(", notificationID : ").append(notificationID);
		Log.d(TAG, stringBuffer.toString());

		Result result = new Result(0, "Success");
		setUsePushNotificationListener.onSet(result);
	}

	/**
	 * Server form: the same guards as updatePushInfo, but it always posts with operateType U,
	 * makes no snapshot comparison, and saves no snapshot or allow flag on success.
	 */
	public void setUsePushNotification(Context context, String userKey, int partition, String gameCode,
			String gameToken, final UpdatePushListener updatePushListener) {
		Result errorResult = null;
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			errorResult = new Result(196611, "usePush is false. If you use this API, set usePush true first");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (!isExistPushUrl()) {
			Log.e(TAG, "Not initialized");
			errorResult = new Result(65537, "Not initialized");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			errorResult = new Result(196610, "Context is null");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (gameToken == null) {
			Log.e(TAG, "gameToken is null");
			errorResult = new Result(196609, "gameToken is null");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			errorResult = new Result(65538, "registrationId is null");
			responseOnUpdate(updatePushListener, errorResult);
			return;
		}
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(final Result result, String response) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int errorCode = jsonObject.optInt("errorCode", -1);
						if (errorCode == 0) {
							responseOnUpdate(updatePushListener, result);
							ZalvovanLog.updatePush();
						} else {
							Result errorResult = new Result(65538, "Push update error code : "
									+ errorCode);
							responseOnUpdate(updatePushListener, errorResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, e.getMessage());
						responseOnUpdate(updatePushListener, errorResult);
					}
				} else {
					Result errorResult = new Result(65538, "Push update error " + result);
					responseOnUpdate(updatePushListener, errorResult);
				}
			}
		};
		PushNetwork.postDevicesV3(pushUrl, registrationId, gameCode, partition, userKey, gameToken,
				Utils.getAppVersion(context), "U", httpAsyncTaskListener);
	}

	/**
	 * Builds an allow code of 1000000 plus three digits for notice, game and night notice. ON sets
	 * a digit to 1, OFF leaves it 0, and NONE copies the digit from the stored code, which is the
	 * world's code when worldID is given and the player's otherwise; with nothing stored, the base
	 * is 111. Example: stored 1000101, notice NONE, game ON and night OFF give 100 + 10 + 0 = 110,
	 * returned as 1000110.
	 */
	public int generateAllowCode(String worldID, Push.AllowPushNotification notice, Push.AllowPushNotification game,
			Push.AllowPushNotification nightNotice) {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		// Uses the session's Context, so the session must be set up before this runs.
		PushDataManager pushDataManager = new PushDataManager(sessionImpl.getApplicationContext()
				.getApplicationContext());
		int pushConfig;
		if (TextUtils.isEmpty(worldID)) {
			pushConfig = 111;
			if (pushDataManager.isContainPushAllowFlag(sessionImpl.getPlayerID())) {
				pushConfig = pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID()) - 1000000;
			}
		} else {
			pushConfig = 111;
			if (pushDataManager.isContainPushAllowFlag(sessionImpl.getPlayerID(), worldID)) {
				pushConfig = pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID(), worldID) - 1000000;
			}
		}
		int groupCode = 0;
		if (Push.AllowPushNotification.NONE == notice) {
			// Assigning instead of adding gives the same value here, because groupCode is still 0.
			groupCode = pushConfig / 10 / 10 * 100;
		} else if (Push.AllowPushNotification.ON == notice) {
			groupCode += 100;
		}
		if (Push.AllowPushNotification.NONE == game) {
			groupCode += pushConfig / 10 % 10 * 10;
		} else if (Push.AllowPushNotification.ON == game) {
			groupCode += 10;
		}
		if (Push.AllowPushNotification.NONE == nightNotice) {
			groupCode += pushConfig % 10;
		} else if (Push.AllowPushNotification.ON == nightNotice) {
			groupCode += 1;
		}
		groupCode += 1000000;
		return groupCode;
	}

	/**
	 * World-less form: NONE digits come from the player-level stored code.
	 */
	public int generateAllowCode(Push.AllowPushNotification notice, Push.AllowPushNotification game,
			Push.AllowPushNotification nightNotice) {
		return generateAllowCode(null, notice, game, nightNotice);
	}

	/**
	 * Fetches the server's three allow switches for this registration and player. Every failure
	 * path reports OFF for all three, so an error can be told apart from a genuine OFF setting
	 * only by the result.
	 */
	public void requestAllowPush(final Context context, final String userKey,
			final Push.GetAllowPushNotificationListener getAllowPushNotificationListener) {
		Result result = null;
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if (getAllowPushNotificationListener != null) {
				result = new Result(196611,
						"usePush is false. If you use this API, set usePush true first");
				getAllowPushNotificationListener.onGet(result, Push.AllowPushNotification.OFF,
						Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
			}
			return;
		}
		if (!isExistPushUrl()) {
			Log.e(TAG, "Not initialized");
			if (getAllowPushNotificationListener != null) {
				result = new Result(65537, "Not initialized");
				getAllowPushNotificationListener.onGet(result, Push.AllowPushNotification.OFF,
						Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
			}
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			if (getAllowPushNotificationListener != null) {
				result = new Result(196610, "Context is null");
				getAllowPushNotificationListener.onGet(result, Push.AllowPushNotification.OFF,
						Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
			}
			return;
		}

		SessionImpl sessionImpl = SessionImpl.getInstance();
		String deviceKey = Utils.getAndroidID(context);
		if (TextUtils.isEmpty(deviceKey)) {
			Log.w(TAG, "requestAllowPush. AndroidID is null");
			deviceKey = sessionImpl.getDeviceKey();
		}

		HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// The response needs success true; resultData booleans that are missing
						// read as false and so become OFF.
						boolean success = jsonObject.optBoolean("success");
						if (success) {
							jsonObject = jsonObject.optJSONObject("resultData");
							boolean allowNoticePush = jsonObject.optBoolean("allowNoticePush");
							boolean allowGamePush = jsonObject.optBoolean("allowGamePush");
							boolean allowNightNoticePush = jsonObject.optBoolean("allowNightNoticePush");
							Push.AllowPushNotification n = allowNoticePush ? Push.AllowPushNotification.ON
									: Push.AllowPushNotification.OFF;
							Push.AllowPushNotification g = allowGamePush ? Push.AllowPushNotification.ON
									: Push.AllowPushNotification.OFF;
							Push.AllowPushNotification ni = allowNightNoticePush ? Push.AllowPushNotification.ON
									: Push.AllowPushNotification.OFF;
							getAllowPushNotificationListener.onGet(result, n, g, ni);
						} else {
							// optInt without a default yields 0 when errorCode is missing.
							int errorCode = jsonObject.optInt("errorCode");
							result = new Result(65538,
									"get allow push server error. errorCode : " + errorCode);
							getAllowPushNotificationListener.onGet(result, Push.AllowPushNotification.OFF,
									Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
						getAllowPushNotificationListener.onGet(result, Push.AllowPushNotification.OFF,
								Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
					}
				} else {
					getAllowPushNotificationListener.onGet(result, Push.AllowPushNotification.OFF,
							Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
				}
			}
		};
		// registrationId is sent as it is; this call does not check it for emptiness.
		PushNetwork.getAllowPush(pushUrl, registrationId, userKey, listener);
	}

	/**
	 * Posts new allow switches for the player and, on success, stores the matching player-level
	 * code. At least one switch must be ON or OFF; all three NONE is rejected before any request
	 * is made.
	 */
	public void requestUpdateAllowPush(final Context context, final String userKey, Push.AllowPushNotification notice,
			Push.AllowPushNotification game, Push.AllowPushNotification nightNotice, String gameToken,
			final Push.SetAllowPushNotificationListener listener) {
		Result result = null;
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			result = new Result(196611,
					"usePush is false. If you use this API, set usePush true first");
			listener.onSet(result);
			return;
		}
		if (!isExistPushUrl()) {
			Log.e(TAG, "Not initialized");
			result = new Result(65537, "Not initialized");
			listener.onSet(result);
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			result = new Result(196610, "Context is null");
			listener.onSet(result);
			return;
		}
		if (gameToken == null) {
			Log.e(TAG, "gameToken is null");
			result = new Result(196609, "gameToken is null");
			listener.onSet(result);
			return;
		}
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			result = new Result(65538, "registrationId is null");
			listener.onSet(result);
			return;
		}
		if (Push.AllowPushNotification.NONE == notice && Push.AllowPushNotification.NONE == game
				&& Push.AllowPushNotification.NONE == nightNotice) {
			Log.e(TAG, "Notice push, game push, night notice push is none");
			result = new Result(65538, "Notice push, game push, night notice push is none");
			listener.onSet(result);
			return;
		}
		// Copied into final locals so the callback can rebuild the code once the response arrives.
		final Push.AllowPushNotification n = notice;
		final Push.AllowPushNotification g = game;
		final Push.AllowPushNotification ni = nightNotice;
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						boolean success = jsonObject.optBoolean("success");
						if (success) {
							// The code is computed when the response arrives, so NONE digits take
							// the stored code at that moment, not the one stored at request time.
							int groupCode = generateAllowCode(n, g, ni);
							// Saved at player level with no world, even when the session has a
							// world set.
							new PushDataManager(context.getApplicationContext()).savePushAllowFlag(userKey, groupCode);
							listener.onSet(result);
						} else {
							int errorCode = jsonObject.optInt("errorCode", -1);
							result = new Result(65538, "Push update error code : "
									+ errorCode);
							listener.onSet(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
						listener.onSet(result);
					}
				} else {
					result = new Result(65538, "Push update error " + result);
					listener.onSet(result);
				}
			}
		};
		PushNetwork.postAllowPush(pushUrl, registrationId, notice, game, nightNotice, userKey, gameToken,
				Utils.getAppVersion(context), httpAsyncTaskListener);
	}

	/**
	 * Migrates once per install, tracked by the stored migrate flag. With no stored registration
	 * ID there is nothing on the server to copy, so the flag is set directly. Otherwise the
	 * server's allow switches are fetched and stored as the player's code before the flag is set.
	 */
	public void migratePush(final MigratePushListener listener) {
		final SessionImpl instance = SessionImpl.getInstance();
		final PushDataManager sharedPreferencesStorage = new PushDataManager(instance.getApplicationContext());
		boolean loadMigrate = sharedPreferencesStorage.loadMigrate();
		if (loadMigrate) {
			listener.onMigrated();
		} else if (TextUtils.isEmpty(sharedPreferencesStorage.loadRegistrationId())) {
			sharedPreferencesStorage.saveMigrate(true);
			listener.onMigrated();
		} else {
			final String userKey = instance.getPlayerID();
			requestAllowPush(instance.getApplicationContext(), userKey,
					new Push.GetAllowPushNotificationListener() {
						@Override
						public void onGet(Result result, Push.AllowPushNotification notice,
								Push.AllowPushNotification game, Push.AllowPushNotification nightNotice) {
							if (result.isSuccess()) {
								int groupCode = generateAllowCode(notice, game, nightNotice);
								sharedPreferencesStorage.savePushAllowFlag(userKey, groupCode);
								sharedPreferencesStorage.saveMigrate(true);
								listener.onMigrated();
							} else {
								// A failed fetch still calls onMigrated but leaves the flag unset,
								// so the next call tries again.
								listener.onMigrated();
							}
						}
					});
		}
	}

	/**
	 * Must be called with the platform registration ID before the update, allow-update and
	 * world-update calls, which refuse an empty one.
	 */
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setIsForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	/**
	 * Fills senderId lazily from the session's Context when it is unset; it stays null or empty if
	 * the meta-data is absent or no Context exists.
	 */
	public String getSenderID() {
		if (TextUtils.isEmpty(senderId)) {
			Context context = SessionImpl.getInstance().getApplicationContext();
			if (context != null) {
				checkSenderId(context);
			} else {
				Log.e(TAG, "context is null");
			}
		}
		return senderId;
	}

	/**
	 * Reads the meta-data only while senderId is empty, so a value set earlier is never replaced
	 * here.
	 */
	public void checkSenderId(Context context) {
		if (TextUtils.isEmpty(senderId)) {
			senderId = Utils.getMetaDataString(context, "net.zalvovan.push.senderId");
		}
	}

	public InitializeListener getInitializeListener() {
		return initializeListener;
	}

	/**
	 * Clears the stored listener; getInitializeListener returns null until the next initialize
	 * call reaches init.
	 */
	public void setDefaultInitializeListener() {
		initializeListener = null;
	}

	/**
	 * Removes every notification this app has posted, not only push ones.
	 */
	public void deleteAllNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public boolean getIsUsePushUi() {
		return isUsePushUi;
	}

	public void setIsUsePushUi(boolean isUsePushUi) {
		this.isUsePushUi = isUsePushUi;
	}

	public int getIgnoreEndHour() {
		return ignoreEndHour;
	}

	public int getIgnoreStartHour() {
		return ignoreStartHour;
	}

	/**
	 * Each hour outside 0 to 24 is logged and replaced by 0 independently, so setIgnoreTime(25, 6)
	 * stores 0 and 6. No order between start and end is enforced.
	 */
	public void setIgnoreTime(int ignoreStartHour, int ignoreEndHour) {
		if (ignoreStartHour < 0 || 24 < ignoreStartHour) {
			Log.e(TAG, "Wrong value ignoreStartHour : " + ignoreStartHour + "\nset ignoreStartHour 0");
			ignoreStartHour = 0;
		}

		if (ignoreEndHour < 0 || 24 < ignoreEndHour) {
			Log.e(TAG, "Wrong value ignoreEndHour : " + ignoreEndHour + "\nset ignoreEndHour 0");
			ignoreEndHour = 0;
		}

		this.ignoreStartHour = ignoreStartHour;
		this.ignoreEndHour = ignoreEndHour;

		StringBuffer sb = new StringBuffer();
		sb.append("setIgnoreTime Called");
		sb.append("\nignoreStartHour : ").append(ignoreStartHour);
		sb.append("\nignoreEndHour : ").append(ignoreEndHour);
		Log.i(TAG, sb.toString());
	}

	/**
	 * Fetches per-world allow codes from the separate columbusPushUrl endpoint, so it checks that
	 * URL rather than pushUrl. Each world reported is decoded, cached for the current player and
	 * that world, and returned in a list in the map's iteration order.
	 */
	public void requestWorldsAllowPush(Context context, Push.GetWorldsAllowPushNotificationListener listener) {
		final String worldsAllowPushURL = SessionImpl.getInstance().getUrl("columbusPushUrl");

		Result errorResult = null;
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if (listener != null) {
				errorResult = new Result(196611,
						"usePush is false. If you use this API, set usePush true first");
				listener.onGet(errorResult, null);
			}
			return;
		}
		if (TextUtils.isEmpty(worldsAllowPushURL)) {
			Log.e(TAG, "Not initialized");
			if (listener != null) {
				errorResult = new Result(65537, "Not initialized");
				listener.onGet(errorResult, null);
			}
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			if (listener != null) {
				errorResult = new Result(196610, "Context is null");
				listener.onGet(errorResult, null);
			}
			return;
		}

		final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
		final Push.GetWorldsAllowPushNotificationListener finalListener = listener;

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				Result errorResult = null;
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						boolean success = jsonObject.optBoolean("success");
						if (success) {
							jsonObject = jsonObject.optJSONObject("resultData");
							Map<String, Object> resultDataMap = Utils.toMap(jsonObject);
							Push.WorldAllowPushNotification worldAllowPushNotification = null;
							List<Push.WorldAllowPushNotification> worldsAllowPushNotificationList = new ArrayList<>();
							for (String worldID : resultDataMap.keySet()) {
								// The player-level code is the fallback for any world whose server
								// value is null or 0. Example: the server gives w1 1000100 and w2
								// 0 while the player code is 1000111, so w1 keeps 1000100, w2 gets
								// 1000111, and both are saved.
								int pushFlag = sharedPreferencesStorage.loadPushAllowFlag(SessionImpl.getInstance()
										.getPlayerID());
								if (resultDataMap.get(worldID) != null && (int) resultDataMap.get(worldID) != 0) {
									pushFlag = (int) resultDataMap.get(worldID);
								}
								worldAllowPushNotification = createWorldAllowPushNotification(worldID, pushFlag);
								worldsAllowPushNotificationList.add(worldAllowPushNotification);
								sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(),
										worldID, pushFlag);
							}
							finalListener.onGet(result, worldsAllowPushNotificationList);
						} else {
							// On failure, resultData holds the error text, which becomes the
							// result message.
							String errorMSG = jsonObject.optString("resultData");
							errorResult = new Result(65538, errorMSG);
							finalListener.onGet(errorResult, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorResult = new Result(196613, e.getMessage());
						finalListener.onGet(errorResult, null);
					}
				} else {
					errorResult = new Result(65538, "Push request error " + result);
					finalListener.onGet(errorResult, null);
				}
			}
		};

		PushNetwork.getWorldAllowPush(worldsAllowPushURL, registrationId, httpAsyncTaskListener);
	}

	/**
	 * Encodes each world's switches into an allow code and posts them all in one request; the
	 * whole map is cached for the player only after the server reports success.
	 */
	public void requestUpdateWorldsAllowPush(final Context context, List<Push.WorldAllowPushNotification> worldAllowPushNotifications, final Push.SetWorldsAllowPushNotificationListener listener) {
		final String worldsAllowPushURL = SessionImpl.getInstance().getUrl("columbusPushUrl");

		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			listener.onSet(new Result(196611, "usePush is false. If you use this API, set usePush true first"));
			return;
		}
		if (TextUtils.isEmpty(worldsAllowPushURL)) {
			Log.e(TAG, "Not initialized");
			if (listener != null) {
				listener.onSet(new Result(65537, "Not initialized"));
			}
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			listener.onSet(new Result(196610, "Context is null"));
			return;
		}
		if (TextUtils.isEmpty(registrationId)) {
			Log.e(TAG, "registrationId is null");
			listener.onSet(new Result(65538, "registrationId is null"));
			return;
		}

		if (worldAllowPushNotifications == null || worldAllowPushNotifications.size() == 0) {
			Log.e(TAG, "worldAllowPushNotifications is null or empty");
			listener.onSet(new Result(196610, "worldAllowPushNotifications is null or empty"));
			return;
		}

		final Map<String, Object> allowMap = new HashMap<>();

		String worldID = null;
		for (Push.WorldAllowPushNotification worldAllowPushNotification : worldAllowPushNotifications) {
			worldID = worldAllowPushNotification.getWorldID();
			// Worlds with empty IDs are skipped; if every entry is skipped, the request still goes
			// out with an empty map.
			if (TextUtils.isEmpty(worldID)) {
				Log.e(TAG, "worldID is null or empty. skip...");
				continue;
			}
			// Codes are computed now, before the request, so NONE digits copy each world's stored
			// code as it stands at call time.
			allowMap.put(worldID, generateAllowCode(worldID, worldAllowPushNotification.getNotice(), worldAllowPushNotification.getGame(), worldAllowPushNotification.getNightNotice()));
		}

		final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				Result errorResult = null;
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						boolean success = jsonObject.optBoolean("success");
						if (success) {
							// Stores exactly the codes that were posted, all under the current
							// session player.
							sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), allowMap);
							listener.onSet(result);
						} else {
							String errorMSG = jsonObject.optString("resultData");
							errorResult = new Result(65538, errorMSG);
							listener.onSet(errorResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorResult = new Result(196613, e.getMessage());
						listener.onSet(errorResult);
					}
				} else {
					errorResult = new Result(65538, "Push update error " + result);
					listener.onSet(errorResult);
				}
			}
		};
		PushNetwork.postWorldsAllowPush(worldsAllowPushURL, registrationId, allowMap, httpAsyncTaskListener);
	}

	/**
	 * Callback for migratePush; it carries no result, so success and failure look the same to the
	 * caller.
	 */
	public interface MigratePushListener {
		void onMigrated();
	}

	/**
	 * Sends a message to other players through the push server, with the session's game token and
	 * player ID identifying the sender. The message is a JSON object whose alert holds
	 * pushMessage, followed by each custom entry.
	 */
	public void sendPush(Context context, String pushMessage, List<String> toPlayerIDList, Map<String, Object> custom, Push.SendPushNotificationListener sendPushNotificationListener) {
		Result errorResult = null;
		if (!Configuration.getUsePush()) {
			Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
			if (sendPushNotificationListener != null) {
				errorResult = new Result(196611, "usePush is false. If you use this API, set usePush true first");
				sendPushNotificationListener.onSend(errorResult);
			}
			return;
		}
		if (!isExistPushUrl()) {
			Log.e(TAG, "Not initialized");
			if (sendPushNotificationListener != null) {
				errorResult = new Result(65537, "Not initialized");
				sendPushNotificationListener.onSend(errorResult);
			}
			return;
		}
		if (context == null) {
			Log.e(TAG, "Context is null");
			if (sendPushNotificationListener != null) {
				errorResult = new Result(196610, "Context is null");
				sendPushNotificationListener.onSend(errorResult);
			}
			return;
		}
		SessionImpl sessionImpl = SessionImpl.getInstance();
		// The game token comes from the session here, whereas the update calls take it as an
		// argument.
		final String gameToken = sessionImpl.getGameToken();
		if (gameToken == null) {
			Log.e(TAG, "gameToken is null");
			if (sendPushNotificationListener != null) {
				errorResult = new Result(196609, "gameToken is null");
				sendPushNotificationListener.onSend(errorResult);
			}
			return;
		}
		if (TextUtils.isEmpty(pushMessage)) {
			Log.e(TAG, "pushMessage is null or size 0");
			if (sendPushNotificationListener != null) {
				errorResult = new Result(196610, "pushMessage is null or size 0");
				sendPushNotificationListener.onSend(errorResult);
			}
			return;
		}
		if (toPlayerIDList == null || toPlayerIDList.size() == 0) {
			Log.e(TAG, "toPlayerIDList is null or size 0");
			if (sendPushNotificationListener != null) {
				errorResult = new Result(196610, "toPlayerIDList is null or size 0");
				sendPushNotificationListener.onSend(errorResult);
			}
			return;
		}
		final Push.SendPushNotificationListener listener = sendPushNotificationListener;
		final Map<String, Object> params = new HashMap<>();
		JSONObject messageJson = new JSONObject();
		try {
			messageJson.put("alert", pushMessage);
			if (custom != null) {
				// Custom entries are put after alert, so a custom key named alert replaces
				// pushMessage.
				for (String customKey : custom.keySet()) {
					messageJson.put(customKey, custom.get(customKey));
				}
			}
		} catch (JSONException e) {
			// A JSON error here is only printed; the request still goes out with whatever entries
			// were added before it.
			e.printStackTrace();
		}
		StringBuffer stringBuffer = new StringBuffer();
		// Recipients are joined with commas and no spaces, so the IDs a and b become "a,b".
		for (String toPlayerID : toPlayerIDList) {
			if (stringBuffer.length() != 0) {
				stringBuffer.append(",");
			}
			stringBuffer.append(toPlayerID);
		}
		params.put("userKey", sessionImpl.getPlayerID());
		params.put("to", stringBuffer.toString());
		params.put("message", messageJson.toString());
		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int errorCode = jsonObject.optInt("errorCode", -1);
						String errorMessage = jsonObject.optString("errorMessage");
						if (errorCode == 0) {
							// The caller is notified before the logging; the recipient list is
							// then split back out of the to string, with spaces removed, giving
							// one log call per recipient.
							listener.onSend(result);
							String[] toIDArr = ((String) params.get("to")).replace(" ", "").split(",");
							for (String toID : toIDArr) {
								ZalvovanLog.sendPush(toID);
							}
						} else {
							Result errorResult = new Result(65538,
									"send push error. erorrCode : " + errorCode + ", erorMessage : " + errorMessage);
							listener.onSend(errorResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result errorResult = new Result(196613, e.getMessage());
						listener.onSend(errorResult);
					}
				} else {
					listener.onSend(result);
				}
			}
		};
		PushNetwork.postMessagesInGame(pushUrl, Configuration.getGameCode(), params, gameToken, httpAsyncTaskListener);
	}
}
