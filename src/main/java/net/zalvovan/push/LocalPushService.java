/*
 * Posts a local notification built from intent extras: a message, a notification id and an
 * optional raw sound name. onStartCommand copies these extras into fields, checkRequiredParams
 * validates them, and setNotification builds the notification. Tapping the notification reopens
 * the app with all the original extras attached. The service stops itself after posting, or when
 * the input fails validation.
 */
package net.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.util.Utils;

/**
 * 
 * 로컬 푸시를 알리는 서비스
 *
 */
public class LocalPushService extends Service{
	private final String TAG = "LocalPushService";
	
	/**
	 * Callers must put their extras under these keys.
	 */
	public final String KEY_MESSAGE = "message";
	public final String KEY_NOTIFICATION_ID = "notificationId";
	public final String KEY_SOUND_FILE_NAME = "soundFileName";
	
	/**
	 * These fields persist across starts of the same instance, so a key absent from a later intent
	 * keeps its earlier value.
	 */
	private String message;
	private int notificationId;
	private String soundFileName;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Requires a non-empty message and an id of 0 or more. An intent without notificationId keeps
	 * the field's current value, which is 0 in a fresh instance, and passes.
	 */
	private boolean checkRequiredParams() {
		boolean isSuccess = true;
		
		if( TextUtils.isEmpty(message) ) {
			isSuccess = false;
		}
		
		if( notificationId < 0 ) {
			isSuccess = false;
		}
		
		return isSuccess;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Configuration.getContext() == null) {
			android.util.Log.w(TAG, "Configuration.getContext is null");
			Configuration.setContext(getApplicationContext());
		}
		
		Log.v(TAG, "Local push start");
		
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			for (String key : bundle.keySet()) {
				Log.d(TAG, "key : " + key + ", value : " + bundle.get(key));
		    }
			
			if( bundle.containsKey(KEY_MESSAGE) ) {
				message = bundle.getString(KEY_MESSAGE);
				Log.i(TAG, KEY_MESSAGE + " : " + message);
			}
			
			if ( bundle.containsKey(KEY_NOTIFICATION_ID) ) {
				// A value of the wrong type reads as -1, which then fails checkRequiredParams.
				notificationId = bundle.getInt(KEY_NOTIFICATION_ID, -1);
				Log.i(TAG, KEY_NOTIFICATION_ID + " : " + notificationId);
			}
			
			if ( bundle.containsKey(KEY_SOUND_FILE_NAME) ) {
				soundFileName = bundle.getString(KEY_SOUND_FILE_NAME);
				Log.i(TAG, KEY_SOUND_FILE_NAME + " : " + soundFileName);
			}
			
		}
		
		if( checkRequiredParams() == false ) {
			stopSelf();
		}else {
			setNotification(bundle);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setNotification(Bundle bundle) {
		
		String packageName = this.getPackageName();
		Intent intent = (this.getPackageManager()).getLaunchIntentForPackage(packageName);
		
		// When the package has no launcher activity, nothing is posted.
		if( null == intent ) {
			stopSelf();
			return;
		}
		
		// SINGLE_TOP together with CLEAR_TOP brings an existing activity forward instead of
		// stacking a new one. The copied extras tell the app which push was tapped.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId doubles as the request code, so different ids keep separate
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
		// Android 12 and later require an explicit mutability flag.
		final PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		CharSequence applicationName = this.getPackageManager().getApplicationLabel(this.getApplicationInfo());
		
		// Uses the push_icon drawable when the app has one, and falls back to the app icon
		// otherwise.
		int pushIconId = Utils.getDrawableId(getApplicationContext(), "push_icon");
		if(pushIconId == 0){
			pushIconId = Utils.getIconResourceID(getApplicationContext());
		}
		
		String channelId = "local_push";
		// Creating a channel that already exists has no effect. The channel is named after the app
		// label and uses high importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, applicationName, NotificationManager.IMPORTANCE_HIGH));
		}
		
		// The defaults give lights and vibration only; sound is added by the branch below.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
			.setSmallIcon(pushIconId)
			.setContentTitle(Html.fromHtml((String) applicationName))
			.setContentText(Html.fromHtml(message))
			.setContentIntent(mPendingIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)).setBigContentTitle(Html.fromHtml((String) applicationName)));
		
		AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamNotificationVolume = audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		Log.d(TAG, "streamNotificationVolume : " + streamNotificationVolume);
		
		// A notification volume of zero skips sound entirely. A nonzero volume with no
		// soundFileName also leaves sound off.
		if (streamNotificationVolume != 0) {

			if (!TextUtils.isEmpty(soundFileName)) {
				String soundPath = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
				String[] fileNames = soundFileName.split("\\.");

				soundPath += fileNames[0];

				int soundIdentifier = Utils.getResourceId(getApplicationContext(), "raw", fileNames[0]);
				if (soundIdentifier == 0) {
					Log.d("ZalvovanS.Push", "Sound file not setting. set default.");
					builder.setDefaults(Notification.DEFAULT_ALL);

				} else {
					builder.setSound(Uri.parse(soundPath));
				}
			}
		} else {
			Log.d("ZalvovanS.Push", "streamNotificationVolume is 0. no sound.");
		}
		
		// Posting with an id already in use replaces that notification.
		mNotificationManager.notify(notificationId, builder.build());
		
		stopSelf();
	}
}
