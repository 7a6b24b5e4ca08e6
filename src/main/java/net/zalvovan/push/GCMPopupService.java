/*
 * Shows an incoming push message either as a floating overlay window drawn over other apps, or by
 * opening the app directly. onStartCommand copies the title, message, image path, target url, push
 * id and segment ids from the intent extras into fields. startActivity reads those fields later,
 * when the run button is tapped. When isShowPopup is false, startActivity runs at once. Otherwise
 * the service checks the overlay permission, inflates nm_push_layout, wires the close and run
 * buttons, and adds the view through WindowManager. startActivity logs the execution with a
 * gameCode read from nmconfiguration.xml, opens the url or the app's launch intent, and cancels
 * the notification.
 */
package net.zalvovan.push;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLDecoder;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.push.impl.PushNetwork;
import net.zalvovan.util.AlarmWakeLock;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GCMPopupService extends Service {

	private static final String TAG = "net.zalvovan.push.GCMPopupService";
	
	private WindowManager windowManager;
	private View pushLayout;
	private String message;
	private String title;
	private String imageUrl;
	private String url;
	private String pushId;
	/**
	 * The segment ids start at -1 and are passed unchanged to receivedPushExecute when segmentInfo
	 * is absent.
	 */
	private long csId = -1, hId = -1, sId = -1;
	
	@Override
    public void onDestroy() {
		Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Undoes URL encoding as UTF-8, so "Hello%20World" becomes "Hello World". Any exception, such
	 * as a malformed escape like "%zz" or a null input, returns the input unchanged, so a missing
	 * title stays null.
	 */
	private String decodeString(String str) {
		String decodedString = new String();
		try {
			decodedString = URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			decodedString = str;
		}
		
		return decodedString;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Fills in the shared Configuration context when it is unset, before any other work in
		// this start.
		if (Configuration.getContext() == null) {
			android.util.Log.w(TAG, "Configuration.getContext is null");
			Configuration.setContext(getApplicationContext());
		}
		
		Log.d(TAG, "GCMPopupService onStartCommand");
		
		// The default super.onStartCommand result is a sticky mode, so the system may restart the
		// service with a null intent. Such a start carries no push data, so the service simply
		// stops.
		if (intent == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Push data : ");
			sb.append(bundle.toString());
			// Writes every extra to the debug log; nothing here affects the result.
			for (String key : bundle.keySet()) {
				sb.append("\n");
				sb.append(key).append(" : ").append(bundle.get(key));
			}
			Log.d(TAG, sb.toString());
		}
		else {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		title = bundle.getString("title");
		message = bundle.getString("message");
		title = decodeString(title);
		message = decodeString(message);
		imageUrl = bundle.getString("pushPopupImageFilePath");
		url = bundle.getString("url");
		pushId = bundle.getString("pushId");
		// A missing or empty pushId is reported as "0" in the execute log.
		if (TextUtils.isEmpty(pushId)) {
			pushId = "0";
		}
		String segmentInfo = bundle.getString("segmentInfo");
		if (!TextUtils.isEmpty(segmentInfo)) {
			try {
				// Expects JSON such as {"csId":3,"hId":10,"sId":7}, and any key missing from it
				// becomes -1. A parse error is only printed, and the ids keep their current
				// values.
				JSONObject segmentJson = new JSONObject(segmentInfo);
				csId = segmentJson.optInt("csId", -1);
				hId = segmentJson.optLong("hId", -1);
				sId = segmentJson.optLong("sId", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//'isShowPopup'이 true일때 popup을 통해 메시지를 띄운다.
		if(!bundle.getBoolean("isShowPopup", true)) {
			// The default is true, so the popup shows unless the sender explicitly turns it off.
			// With it off, the app opens immediately, and the given notificationID is the one
			// cancelled.
			AlarmWakeLock.releaseWakeLock();
			startActivity(bundle.getInt("notificationID"));
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		// Without overlay permission no window can be added, so nothing is shown and only the wake
		// lock is released.
		if (Utils.checkPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) == false) {
			AlarmWakeLock.releaseWakeLock();
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		// Every remaining path, including the layout-missing exit, has released the wake lock by
		// this point.
		AlarmWakeLock.releaseWakeLock();

		// windowManager must be set before removePushLayout runs, because that method uses it.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		//kill popup custom popup view as they are showing
		removePushLayout();
		
		int pushLayoutIdentifier = Utils.getResourceId(getApplicationContext(), "layout", "nm_push_layout");
		// An id of 0 means the app ships no nm_push_layout resource.
		if(pushLayoutIdentifier == 0) {
			Log.e("ZalvovanS.Push", "Layout not found : nm_push_layout.xml");
		    this.stopSelf();
		    return super.onStartCommand(intent, flags, startId);
		}

		pushLayout = LayoutInflater.from(getApplicationContext()).inflate(pushLayoutIdentifier, null);

		//닫기 버튼을 눌렀을 경우
		int pushCloseIdentifier = Utils.getResourceId(getApplicationContext(), "id", "nm_push_close");
		Button closeButton = (Button) pushLayout.findViewById(pushCloseIdentifier);
		// On finger lift, the close button removes the overlay and stops the service. Any other
		// touch action also calls stopSelf but returns false, so the button keeps receiving the
		// gesture. stopSelf alone does not take the view down; only removePushLayout does.
		closeButton.setOnTouchListener(new View.OnTouchListener() {
					
			public boolean onTouch(View view, MotionEvent event) {
				
				boolean returnValue = false;
				
				if(MotionEvent.ACTION_UP == event.getAction()) {
					removePushLayout();
					GCMPopupService.this.stopSelf();
					returnValue = true;							
				} else {
					GCMPopupService.this.stopSelf();
					returnValue = false;		
				}
				
				return returnValue;
			}
					
		});
		
		//실행 버튼을 눌렀을 경우
		int pushRunIdentifier = Utils.getResourceId(getApplicationContext(), "id", "nm_push_run");
		Button runButton = (Button) pushLayout.findViewById(pushRunIdentifier);
		runButton.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent event) {
						
				boolean returnValue = false;
						
				// Passes 0 to startActivity, so the notification cancelled afterwards is the one
				// with id 0.
				if(MotionEvent.ACTION_UP == event.getAction()) {
					removePushLayout();
					GCMPopupService.this.stopSelf();
					startActivity(0);
					returnValue = true;							
				} else {
					GCMPopupService.this.stopSelf();
					returnValue = false;		
				}
						
				return returnValue;
			}
					
		});
		
		//title...
		int pushTitleViewIdentifier = Utils.getResourceId(getApplicationContext(), "id", "nm_push_title");
		final TextView titleView = (TextView) pushLayout.findViewById(pushTitleViewIdentifier);			
		// Title and message may contain HTML, which Html.fromHtml renders. An empty value hides
		// its view.
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(Html.fromHtml(title));
		}
		
		//message...
		int pushMessageViewIdentifier = Utils.getResourceId(getApplicationContext(), "id", "nm_push_message");
		final TextView messageView = (TextView) pushLayout.findViewById(pushMessageViewIdentifier);			
		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(Html.fromHtml(message));
		}
		
		//image...
		int pushImageViewIdentifier = Utils.getResourceId(getApplicationContext(), "id", "nm_push_image");
		final ImageView imageView = (ImageView) pushLayout.findViewById(pushImageViewIdentifier);
		if (TextUtils.isEmpty(imageUrl)) {
			imageView.setVisibility(View.GONE);
		} else {
			// An image replaces the text: title and message are hidden even when present.
			// PushNetwork loads the bitmap asynchronously. A nonzero result also hides the image,
			// leaving only the buttons.
			titleView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			PushNetwork.getBitmap(getApplicationContext(), imageUrl, new PushNetwork.GetBitmapListener() {
				@Override
				public void onGet(int result, Bitmap bitmap) {
					if (result == 0) {
						imageView.setImageBitmap(bitmap);
					}
					else {
						imageView.setVisibility(View.GONE);
					}
				}
			});
		}
			
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		//LayoutParams
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// The parameters built just above use TYPE_APPLICATION_OVERLAY from API 26, because
		// TYPE_PHONE is not accepted there for app overlays. FLAG_NOT_FOCUSABLE lets key input
		// reach the window underneath.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		//Add pushLayout to WindowManager
		windowManager.addView(pushLayout, layoutParams);			
		
		// stopSelf here does not call removeView, so the overlay stays until a button dismisses
		// it.
		stopSelf();

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called before each new inflate, so a second push replaces the first overlay instead of
	 * stacking on top of it.
	 */
	private void removePushLayout() {
		if (pushLayout != null) {
			windowManager.removeView(pushLayout);
		}
	}
	
	/**
	 * notificationID is used only for the cancel at the end; the execute log and launch happen
	 * regardless of its value.
	 */
	private void startActivity(int notificationID) {
		Log.v(TAG, "startActivity : " + notificationID);
		
		//pushExecute 보내기
		int configId = getResources().getIdentifier("nmconfiguration", "xml", getPackageName());
		// A missing config file skips only the execute log; the app is still opened.
		if (configId == 0) {
			Log.w(TAG, "nmconfiguration.xml file is not found.");
		}
		else {
			XmlResourceParser xmlParser = getResources().getXml(configId);
			String gameCode = loadGameCode(xmlParser);
			ZalvovanLog.receivedPushExecute(this, gameCode, pushId, csId, hId, sId);
		}
		
		Intent intent = null;
		// With no url, the app's launch intent is used; with a url such as an https page,
		// ACTION_VIEW opens it in a matching app. NEW_TASK is needed because a Service has no task
		// to start an activity in.
		if (TextUtils.isEmpty(url)) {
			String packageName = this.getPackageName();
			intent = (this.getPackageManager()).getLaunchIntentForPackage(packageName);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		this.startActivity(intent);
		
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationID);
		this.stopSelf();
	}
	
	/**
	 * Walks the pull events and remembers the latest start tag. Text inside a gameCode tag,
	 * matched case-insensitively, is kept, and the last one wins, so <gameCode>ABC</gameCode>
	 * gives "ABC". Any exception ends the walk and returns what was found so far, or "" if nothing
	 * was.
	 */
	private String loadGameCode(XmlPullParser xmlParser) {
		String gameCode = "";
		String nameTag = null;
		try {
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					nameTag = xmlParser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (nameTag.equalsIgnoreCase("gameCode")) {
						gameCode = xmlParser.getText();
					}
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
			e.printStackTrace();
		}
		
		return gameCode;
	}
}
