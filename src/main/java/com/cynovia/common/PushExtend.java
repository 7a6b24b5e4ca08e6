/*
 * Cancels a scheduled local push alarm by rebuilding its PendingIntent and passing it to
 * AlarmManager. The public method needs a current activity and an id above zero, then calls the
 * private overload with the application context. The private overload picks the service class
 * named in manifest meta-data, or LocalPushService when none is set or it cannot be loaded.
 */
package com.cynovia.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import net.zalvovan.push.LocalPushService;
import net.zalvovan.util.Utils;

/**
 * 푸시 기능 관련 추가 기능기능 구현.
 */
public class PushExtend {
/**
 * Id reserved for the notice push; ids at or below it are refused.
 */
private static int NOTICE_PUSH = 0;
	/**
	 * local push 취소를 요청한다.<br>
	 * 0 (공지)는 사용할 수 없다.
	 * 등록시 사용한 local push id 를 사용 할 수 있다.<br>
	 * @param localPushID local push id
	 * @return local push 가 취소가 되었으면 true, 아니면 false
	 */

	public static boolean cancelLocalNotification(int localPushID) {
		boolean isCancel = false;

		Log.Print("Parameters\nlocalPushID : " + localPushID);

		Activity activity = ActivityManager.getInstance().getActivity();
		if(activity == null){
			Log.Print("Session.createSession(Activity activity) not called.\n activity is null");
			Log.Print("Activity is null\nreturn : false");
		}else if(NOTICE_PUSH >= localPushID){
			StringBuffer exception = new StringBuffer();
			exception.append("localNotificationID is wrong.");
			exception.append("\n 0 : notice push");
			exception.append("\n can not be less than 1.");
			exception.append("\n localNotificationID : " + localPushID);
			Log.PrintError(exception.toString());
  		    Log.PrintError("localPushID less than 1\nreturn : false");
		  
			
		}else{
			isCancel = cancelLocalNotification(activity.getApplicationContext(), localPushID);
		    Log.Print("return : " + isCancel);

		}

		return isCancel;


	}
	
	
	private static boolean cancelLocalNotification(Context context, int localNotificationID) {
		Intent intent = null;

		// Empty or missing meta-data selects the default LocalPushService.
		String localPushClassName = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
		if(TextUtils.isEmpty(localPushClassName)) {
			intent = new Intent(context, LocalPushService.class);
		} else {
			try {
				Class<?> name = java.lang.Class.forName(localPushClassName);
				intent = new Intent(context, name);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Log.PrintError("set Zalvovan LocalPushService");
				intent = new Intent(context, LocalPushService.class);
			}
		}

		// The service class and request code must match the alarm's own PendingIntent for
		// AlarmManager to find it.
		PendingIntent pendingIntent = PendingIntent.getService(context,
				localNotificationID, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		Log.Print("Cancel local notification success");

		// Always true here; false comes only from the public method's checks.
		return true;
	}
}
