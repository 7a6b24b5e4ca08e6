/*
 * Handles GCM callbacks. Registration results are stored in the PushImpl singleton and reported to
 * its initialize listener, which is then reset. Each incoming message goes through
 * startGCMIntentService, which filters it, decodes and defaults its fields, and then takes one of
 * three paths. A reserved push is scheduled or cancelled through AlarmManager. A push inside the
 * quiet hours is dropped. Otherwise the message is logged, forwarded to an app-declared service,
 * and posted as a notification, with an optional popup. Notification taps and popups both end in
 * GCMPopupService, told apart by the isShowPopup extra (false for taps, true for popups).
 */
package net.zalvovan.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.push.impl.PushImpl;
import net.zalvovan.push.impl.PushNetwork;
import net.zalvovan.util.AlarmWakeLock;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Base id for a notification whose pushId is not all digits and that carries no numeric
	 * notificationID. The worldId hash, if any, is added to it.
	 */
	public static final int NOTIFICATION_ID = 20140626;

	public static final String KEY_CUSTOM_PUSH_NOTIFY = "net.zalvovan.push.custom.notify";	// true : 커스텀리시버를 사용하고 푸시를 표시, false : 커스텀리시버를 사용하고 푸시 표시하지 않음
	/**
	 * Meta-data key naming a custom push receiver. When it is set and KEY_CUSTOM_PUSH_NOTIFY is
	 * false, messages without an all-digit pushId return before logging or notifying.
	 */
	public static final String KEY_CUSTOM_PUSH_SERVICE = "net.zalvovan.push.custom";

	public static final String KEY_CUSTOM_LOCAL_PUSH_SERVICE = "net.zalvovan.local.push.custom";

	public static final int NOTICE_NOTIFICATION_ID = 0;
	
	/**
	 * Looked up again right before each notify, so no value carries over between messages.
	 */
	private NotificationManager mNotificationManager;

	public GCMIntentService() {
		// The sender ID comes from the PushImpl singleton, which must therefore be usable when the
		// system constructs this service.
		super(PushImpl.getInstance().getSenderID());
	}

	/**
	 * URL-decodes as UTF-8 and falls back to the raw input on any exception. For example,
	 * "Hello%20World" becomes "Hello World" and "+" becomes a space, while malformed text such as
	 * "%zz" is returned unchanged. A null input throws inside decode and is therefore returned as
	 * null.
	 */
	private String decodeString(String str) {
		String result = new String();
		try {
			result = URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			result = str;
		}
		return result;
	}
	
	/**
	 * Reads a flag from the app's manifest meta-data. Only the exact string "false" turns
	 * notifications off. A missing value, any other text, or an exception (for example, no
	 * meta-data bundle) leaves them on.
	 */
	private boolean isSendNotification() {
		try {
			ApplicationInfo applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			String str = bundle.getString("net.zalvovan.m.push.use.notificaiton");
			if (!TextUtils.isEmpty(str)) {
				if (str.equals("false")) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Returns false when the current local hour lies in the configured quiet window, inclusive at
	 * both ends. A 0 in either bound turns the check off. When start is greater than end the
	 * window wraps past midnight: start 22 and end 6 match hours 22, 23 and 0 through 6, while
	 * start 9 and end 17 match 9 through 17.
	 */
	private boolean isShowPush() {
		PushImpl impl = PushImpl.getInstance();
		int ignoreStartHour = impl.getIgnoreStartHour();
		int ignoreEndHour = impl.getIgnoreEndHour();
		
		if (ignoreStartHour != 0 && ignoreEndHour != 0) {
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			boolean inIgnoreTime = ignoreStartHour <= ignoreEndHour
					? (ignoreStartHour <= currentHour && ignoreEndHour >= currentHour)
					: (ignoreStartHour <= currentHour || ignoreEndHour >= currentHour);
			if (inIgnoreTime) {
				Log.d("ZalvovanS.Push",
						new StringBuffer().append("Set ignore time")
						.append("\nignoreStartHour : ").append(ignoreStartHour)
						.append("\nignoreEndHour : ").append(ignoreEndHour)
						.append("\ncurrentHour : ").append(currentHour)
						.append("\ndon't show popup")
						.toString());
				return false;
			}
		} 
		
		return true;
	}

	/**
	 * Posts a big-picture notification whose tap starts GCMPopupService with the push extras and
	 * isShowPopup false. The notification id is also the PendingIntent request code, so each id
	 * gets its own intent. FLAG_CANCEL_CURRENT replaces an earlier intent that has the same id.
	 */
	private void notifiyImageNotification(Bundle bundle, String title, String alert, Bitmap bitmap, String sound, int notificationId) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent gcmPopupService = new Intent(getApplicationContext(), GCMPopupService.class);
		gcmPopupService.putExtras(bundle);
		gcmPopupService.putExtra("notificationID", notificationId);
		gcmPopupService.putExtra("isShowPopup", false);

		PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), notificationId,
				gcmPopupService, PendingIntent.FLAG_CANCEL_CURRENT);

		// Prefers a drawable named push_icon. A result of 0 means it does not exist, and the app
		// icon is used instead.
		int iconId = Utils.getDrawableId(getApplicationContext(), "push_icon");
		if (iconId == 0) {
			iconId = Utils.getIconResourceID(getApplicationContext());
		}

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext())
		.setSmallIcon(iconId)
		.setContentTitle(Html.fromHtml(title))
		.setContentText(Html.fromHtml(alert))
		.setAutoCancel(true)
		.setPriority(Notification.PRIORITY_MAX)
		.setContentIntent(pIntent)
		.setDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS)
				.setStyle(new NotificationCompat.BigPictureStyle()
				.bigPicture(bitmap)
				.setSummaryText(Html.fromHtml(alert))
				.setBigContentTitle(Html.fromHtml(title))
				);

		// An empty or "default" sound switches the defaults to DEFAULT_ALL, which replaces the
		// vibrate-and-lights defaults set above. "noSound" keeps only vibrate and lights. Any
		// other value is parsed as a sound URI.
		if (TextUtils.isEmpty(sound)) {
			nBuilder.setDefaults(Notification.DEFAULT_ALL);
		} else if (sound.equals("default")) {
			nBuilder.setDefaults(Notification.DEFAULT_ALL);
		} else if (sound.equals("noSound")) {

		} else {
			nBuilder.setSound(Uri.parse(sound));
		}

		mNotificationManager.notify(notificationId, nBuilder.build());
	}

	private void printPushLog(Bundle pushData) {
		// Logs the Bundle's own toString and then each key with its value on its own line.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Push data : ");

		stringBuffer.append(pushData.toString());

		Set<String> set = pushData.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = pushData.get(key);
			stringBuffer.append("\n").append(key).append(" : ").append(value);
		}
		Log.d("ZalvovanS.Push", stringBuffer.toString());
	}

	private void sendImageNotification(final Bundle extras, final String title,
			final String alert, final String imageURL, final String sound, final int notificationId) {
		// Loads the image asynchronously and posts the notification only after a bitmap arrives. A
		// nonzero error code on the first try triggers one more fetch, and if that also fails, no
		// notification is shown.
		final PushNetwork.GetBitmapListener listenerRetry = new PushNetwork.GetBitmapListener() {
			@Override			
			public void onGet(int errorCode, Bitmap bitmap) {
				if (errorCode == 0) {
					notifiyImageNotification(extras, title, alert, bitmap, sound, notificationId);
				}
			}
		};
		PushNetwork.GetBitmapListener listen = new PushNetwork.GetBitmapListener() {
			@Override
			public void onGet(int errorCode, Bitmap bitmap) {
				if (errorCode == 0) {
					notifiyImageNotification(extras, title, alert, bitmap, sound, notificationId);
				} else {
					PushNetwork.getBitmap(getApplicationContext(), imageURL, listenerRetry);
				}
			}
		};
		PushNetwork.getBitmap(getApplicationContext(), imageURL, listen);
	}

	/**
	 * 폰에 표시 될 노티 관련 작업을 함
	 * 
	 * @param bundle
	 * @param title
	 * @param alert
	 * @param imageFilePath
	 * @param sound
	 * @param notificationId
	 */
	private void sendNotification(Bundle bundle, String title, String alert,
			String imageFilePath, String sound, String url, int notificationId) {
		Log.d("GCMBaseIntentService", "sendNotification. notificationID : " + notificationId);
		// Exactly one of three outcomes happens: notifications are disabled by meta-data, a text
		// notification is posted when no image path is given, or an image notification is built
		// after the image loads.
		if (!isSendNotification()) {
			Log.d("GCMBaseIntentService", "Use Notification : false");
		} else if (TextUtils.isEmpty(imageFilePath)) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			// Tap routing matches the image variant: GCMPopupService gets the extras with
			// isShowPopup false, and the notification id serves as the request code.
			Intent gcmPopupService = new Intent(getApplicationContext(), GCMPopupService.class);
			gcmPopupService.putExtras(bundle);
			gcmPopupService.putExtra("isShowPopup", false);
			gcmPopupService.putExtra("notificationID", notificationId);
			
			PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), notificationId,
					gcmPopupService,
					PendingIntent.FLAG_CANCEL_CURRENT);

			int iconId = Utils.getDrawableId(getApplicationContext(), "push_icon");
			if (iconId == 0) {
				iconId = Utils.getIconResourceID(getApplicationContext());
			}

			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext())
			.setSmallIcon(iconId)
			.setContentTitle(Html.fromHtml(title))
			.setContentText(Html.fromHtml(alert))
			.setContentIntent(pIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setDefaults(Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_LIGHTS)			
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(Html.fromHtml(alert))
					.setBigContentTitle(Html.fromHtml(title))
					);

			// Sound depends on the notification stream volume. At volume 0, an empty or "default"
			// sound keeps only vibrate and lights, and a custom URI is not set. "noSound" never
			// adds sound at any volume.
			if (TextUtils.isEmpty(sound)) {
				AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
				int streamVolume = audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

				if (streamVolume != 0) {
					nBuilder.setDefaults(Notification.DEFAULT_ALL);
				}
			} else if (sound.equals("default")) {
				AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
				int streamVolume = audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

				if (streamVolume != 0) {
					nBuilder.setDefaults(Notification.DEFAULT_ALL);
				}
			} else if (sound.equals("noSound")) {

			} else {
				AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
				int streamVolume = audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

				if (streamVolume != 0) {
					nBuilder.setSound(Uri.parse(sound));
				}
			}
			mNotificationManager.notify(notificationId, nBuilder.build());
		} else {
			sendImageNotification(bundle, title, alert, imageFilePath, sound, notificationId);
		}
	}

	/**
	 * Push 내용 시작 .
	 * @param intent
	 */
	private void startGCMIntentService(Intent intent) {
		// Every early exit below calls stopSelf. Extras are required because every later field is
		// read from them.
		Bundle pushData = intent.getExtras();
		if (pushData == null) {
			Log.e("GCMBaseIntentService", "Can not showing notification. extras is null");
			stopSelf();
			return;
		}
		printPushLog(pushData);

		String campaignData = pushData.getString("campaignData");
		// Any campaignData value, even an empty string, causes the message to be dropped here.
		if (campaignData != null) {
			Log.w("GCMBaseIntentService", "Can not showing notification. cause of columbus push");
			stopSelf();
			return;
		}

		String notificationIdStr = pushData.getString("notificationID");
		// Only a non-empty, all-digit notificationID is checked against the per-id setting, and
		// other values skip the check. An all-digit value too large for int makes Integer.valueOf
		// throw NumberFormatException.
		if (!TextUtils.isEmpty(notificationIdStr) && TextUtils.isDigitsOnly(notificationIdStr)) {
			boolean canUseLocalNoti = PushImpl.isCanUseLocalNotification(getApplicationContext(), Integer.valueOf(notificationIdStr));
			if (!canUseLocalNoti) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Can not showing notification. cause of setting.");
				buffer.append("\nnotificationId=").append(notificationIdStr).append(", isUse=").append(canUseLocalNoti);
				Log.w("GCMBaseIntentService", buffer.toString());
				stopSelf();
				return;
			}
		}

		String alert = pushData.getString("alert");
		// The empty check is made on the raw alert, before URL decoding.
		if (TextUtils.isEmpty(alert)) {
			Log.e("GCMBaseIntentService", "alert is null or empty");
			stopSelf();
			return;
		}
		
		String pushId = pushData.getString("pushId");
		String reserveType = pushData.getString("reserveType");
		String reservedDate = pushData.getString("reservedDate");		
		String title = pushData.getString("title");		
		String url = pushData.getString("url");
		
		int campaignSegmentId = -1;
        long historyId = -1;
        long subscriptionId = -1;

        // segmentInfo is optional JSON. A missing key or a parse failure leaves -1 for the
        // segment, history and subscription ids passed to ZalvovanLog.receivePush.
        String segmentInfo = pushData.getString("segmentInfo");
        if(!TextUtils.isEmpty(segmentInfo)) {
            try {
                JSONObject segmentInfoObj = new JSONObject(segmentInfo);
                campaignSegmentId = segmentInfoObj.optInt("csId", -1);
                historyId = segmentInfoObj.optLong("hId", -1);
                subscriptionId = segmentInfoObj.optLong("sId", -1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		// A null title stays null here and is replaced by the application name below.
		title = decodeString(title);

		alert = decodeString(alert);

		
		String sound = pushData.getString("sound");

		String pushImageFilePath = pushData.getString("pushImageFilePath");	
		String popupType = pushData.getString("popupType");
		String pushPopupImageFilePath = pushData.getString("pushPopupImageFilePath");

		// 사운드 설정이 되어있을경우 패키지명을 조합한다.
		String soundUri = sound;
		if (!TextUtils.isEmpty(sound)) {
			String prefix =  "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
			String split[] = sound.split("\\.");
			soundUri = prefix + split[0];
		
			int resourceID = Utils.getResourceId(getApplicationContext(), "raw", split[0]);
			if (resourceID == 0) {
				Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
				soundUri = "default";
			}
		}

		if (TextUtils.isEmpty(title)) {
			title = Utils.getApplicationName(getApplicationContext());							
		}

		if (alert == null)
			alert = "";		

		// A message carrying pushId, reserveType and reservedDate is not shown now. Its display
		// fields are packed into a broadcast to PushBroadcastReceiver, marked with reservedPush.
		// reserveType "C" sets an RTC_WAKEUP alarm at the parsed reservedDate, "D" cancels the
		// alarm with the same request code, and any other value only logs.
		if (pushId != null && reserveType != null && reservedDate!= null) {
			long triggerTime = Utils.getTime(reservedDate);

			Intent i = new Intent(getApplicationContext(), PushBroadcastReceiver.class);
			i.setAction("com.google.android.c2dm.intent.RECEIVE");
			i.putExtra("reservedPush", true);
			i.putExtra("title", title);
			i.putExtra("alert", alert);
			i.putExtra("sound", sound);
			i.putExtra("pushImageFilePath", pushImageFilePath);
			i.putExtra("popupType", popupType);
			i.putExtra("pushPopupImageFilePath", pushPopupImageFilePath);
			i.putExtra("url", url);
			
			// The numeric pushId is the PendingIntent request code, so scheduling and cancelling
			// with the same pushId target the same alarm. A non-numeric pushId falls back to 0 and
			// shares that slot.
			int pushIdInt = 0;
			try {
				pushIdInt = Integer.valueOf(pushId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), pushIdInt, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			if (reserveType.equals("C")) {						
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);											
			} else if (reserveType.equals("D")){									
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
			} else {
				Log.e("ZalvovanS.Push", "reserveType is wrong");
			}
		} else if (!isShowPush()) {
			stopSelf();
			return;
		} else {
			// The id starts as the worldId hash, or 0 without a worldId, so later pushes for the
			// same world replace the earlier notification.
			int notificationId = 0;
			String worldId = pushData.getString("worldId");
			if (!TextUtils.isEmpty(worldId)) {
				notificationId = worldId.hashCode();
			}
			
			// For a pushId that is not all digits, a custom receiver declared in meta-data can
			// suppress display. Otherwise the id becomes the numeric notificationID if one is
			// present, or NOTIFICATION_ID plus the world hash, so a message with no worldId gets
			// 20140626.
			if (TextUtils.isEmpty(pushId) || !TextUtils.isDigitsOnly(pushId)) {
				String customPushService = Utils.getMetaDataString(getApplicationContext(), KEY_CUSTOM_PUSH_SERVICE);
				boolean useNotify = Utils.getMetaDataBoolean(getApplicationContext(), KEY_CUSTOM_PUSH_NOTIFY);
				if (!TextUtils.isEmpty(customPushService)) {
					Log.v("GCMBaseIntentService", "customPushService : " + customPushService);
					if (!useNotify) {
						Log.v("GCMBaseIntentService", "useNotify false. return");
						return;
					}
				}
				
				if (!TextUtils.isEmpty(notificationIdStr) && TextUtils.isDigitsOnly(notificationIdStr)) {
					notificationId = Integer.valueOf(notificationIdStr);
				} else {
					notificationId += NOTIFICATION_ID;
				}
			}
			
			// pushType records the display form for the receive log. A popupType other than "none"
			// gives 1 or 2, depending on whether there is a popup image; otherwise it is 3 or 4,
			// depending on whether there is a notification image.
			int pushType;
			if (!TextUtils.isEmpty(popupType) && !popupType.equals("none")) {
				if (TextUtils.isEmpty(pushPopupImageFilePath)) {
					pushType = 1;	// 팝업
				} else {
					pushType = 2;	// push 이미지 팝업
				}
			} else {
				if (TextUtils.isEmpty(pushImageFilePath)) {
					pushType = 3;	// 일반 푸시
				} else {
					pushType = 4;	// push 이미지 푸시
				}
			}
			
			// An absent pushId is logged as "0".
			if (TextUtils.isEmpty(pushId)) {
				pushId = "0";			
			}
            ZalvovanLog.receivePush(pushId, pushType, campaignSegmentId, historyId, subscriptionId);
			
			// The custom service receives the original intent before the notification is posted.
			// The popup starts last, and only when popupType is set and is not "none".
			startUserPushService(intent);

			sendNotification(pushData, title, alert, pushImageFilePath, soundUri, url, notificationId);				

			if (!TextUtils.isEmpty(popupType) && !popupType.equals("none")) {
				startPushService(pushData, pushPopupImageFilePath);
			}
		}
	}
	
	
	private void startGCMPopService(final Bundle bundle, String imageURL) {
		// A popup is shown only while the screen is off. With the screen on, the method returns
		// without taking a wake lock or starting a service.
		PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		if (manager != null) {
			if (manager.isScreenOn()) {
				Log.d("ZalvovanS.Push",
						new StringBuffer()
				.append("ScreenOn  : ").append(manager.isScreenOn())
				.append("\ndon't show popup")
				.toString());
				return;
			}
		}
		// The wake lock is taken before GCMPopupService starts, which then receives the extras
		// with isShowPopup true.
		AlarmWakeLock.wakeLock(getApplicationContext());

		Intent gcmPopupService = new Intent(getApplicationContext(), GCMPopupService.class);
		gcmPopupService.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		gcmPopupService.putExtras(bundle);
		gcmPopupService.putExtra("isShowPopup", true);
		startService(gcmPopupService);
	}
	

	private void startImagePushService( final Bundle bundle, final String imageURL) {
		// Fetches the popup image and starts the popup only after a fetch succeeds. The first
		// failure triggers one more attempt, and a second failure shows no popup.
		final PushNetwork.GetBitmapListener listenRetry = new PushNetwork.GetBitmapListener() {
			
			@Override
			public void onGet(int errorCode, Bitmap bitmap) {
				if (errorCode == 0) {
					startGCMPopService(bundle, imageURL);
				}
			}
		};
		PushNetwork.GetBitmapListener listen = new PushNetwork.GetBitmapListener() {
			@Override
			public void onGet(int errorCode, Bitmap bitmap) {
				if (errorCode == 0) {
					startGCMPopService(bundle, imageURL);
				} else {
					PushNetwork.getBitmap(getApplicationContext(), imageURL, listenRetry);
				}
			}
		};
		PushNetwork.getBitmap(getApplicationContext(), imageURL, listen);
	}
	
	private void startPushService(Bundle bundle, String imageURL) {
		// A non-empty image URL goes through the fetch-and-retry path; without one, the popup
		// starts at once.
		if (!TextUtils.isEmpty(imageURL)) {
			startImagePushService(bundle, imageURL);
		} else {
			startGCMPopService(bundle, imageURL);
		}
	}

	/**
	 * Forwards the push only when the app holds "<package>.permission.CUSTOM_PUSH_SERVICE" and
	 * names a target class in the meta-data "net.zalvovan.m.push.service". The original intent is
	 * retargeted to that class in the same package.
	 */
	private void startUserPushService(Intent orgIntent) {
		String packageName = getPackageName();
		String permission = packageName + ".permission.CUSTOM_PUSH_SERVICE";
		// Utils.checkPermission gates forwarding. Without the permission, nothing is forwarded and
		// nothing is logged.
		boolean granted = Utils.checkPermission(getApplicationContext(),
				permission);
		if (granted) {
			Log.d("ZalvovanS.Push", packageName + ".permission.CUSTOM_PUSH_SERVICE is granted");
			try {
				ApplicationInfo applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = applicationInfo.metaData;
				String className = bundle.getString("net.zalvovan.m.push.service");

				if (TextUtils.isEmpty(className)) {
					Log.e("ZalvovanS.Push",
							new StringBuffer()
					.append("You are not setting meta-data")
					.append("\n").append("please check your AndroidManifest.xml")
					.append("\n").append("<meta-data")
					.append("\n").append("android:name=\"net.zalvovan.m.push.service\"")
					.append("\n").append("android:value=\"Your class name\" />")
					.append("\n").toString());
				} else {
					ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), className);
					// setComponent changes the received intent itself, so the app's service gets
					// the same extras and action that arrived from GCM.
					startService(orgIntent.setComponent(componentName));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts a push as in-game when its pushId is empty or absent.
	 */
	public boolean isInGamePush(Intent intent) {
		Bundle extras = intent.getExtras();
		if(TextUtils.isEmpty(extras.getString("pushId"))) {
			return true;
		}
		return false;
	}

	@Override
	protected void onError(Context context, String errorId) {
		// Reports failure code 65538 to a waiting initialize listener, then resets it with
		// setDefaultInitializeListener. With no listener, only the log line remains.
		Log.e("ZalvovanS.Push", "onError. errorId : " + errorId);
		PushImpl impl = PushImpl.getInstance();
		PushImpl.InitializeListener listener = impl.getInitializeListener();
		if (listener != null) {
			Result result = new Result(65538,
					"onRegistered error. errorId : " + errorId);
			listener.onInitialized(result);
			impl.setDefaultInitializeListener();
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("ZalvovanS.Push", "Push received");
		// The whole message is dropped when PushImpl reports notifications disabled for this
		// context, before any extras are read.
		if (!PushImpl.isCanUseNotification(context)) {
			Log.d("ZalvovanS.Push", "Can not excute setLocalNotification. cause of setting. notificationId=0, isUse=false");
			return;
		}
		startGCMIntentService(intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("ZalvovanS.Push", "onRegistered. registrationId : " + registrationId);
		PushImpl impl = PushImpl.getInstance();
		// The id is stored before the listener runs, so it is already in place when the listener
		// is told of success.
		impl.setRegistrationId(registrationId);
		
		PushImpl.InitializeListener listener = impl.getInitializeListener();
		if (listener != null) {
			Result result = new Result(0, "Success");
			listener.onInitialized(result);
			impl.setDefaultInitializeListener();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w("ZalvovanS.Push", "onUnregistered. registrationId : " + registrationId);
		PushImpl impl = PushImpl.getInstance();
		// Stores the id passed with the unregistration event, then reports code 65538 to a waiting
		// listener.
		impl.setRegistrationId(registrationId);
		
		PushImpl.InitializeListener listener = impl.getInitializeListener();
		if (listener != null) {
			Result result = new Result(65538, "RegistrationId unregistered");
			listener.onInitialized(result);
			impl.setDefaultInitializeListener();
		}
	}
}
