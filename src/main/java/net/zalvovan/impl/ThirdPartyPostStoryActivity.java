/*
 * Kakao Story posting screen built on the Kakao SDK's base activity. onCreate pulls the Kakao
 * instance, execute URL and default message from KakaoImpl, and postStory sends the text, the
 * image size and per-OS execute URLs. Every outcome is reported back through KakaoImpl.onPostStory
 * as a JSON object carrying a response code, while a non-cancelable progress dialog covers the
 * request.
 */
package net.zalvovan.impl;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.story.BasePostStoryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyPostStoryActivity extends BasePostStoryActivity{
	public static final String TAG = "ThirdPartyPostStoryActivity";
	
	private String message = null;
	private String executeURLString;
	private AlertDialog dialog;
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		// Back is ignored while the progress dialog is up; otherwise KakaoImpl gets response
		// 131073 and the screen closes.
		if(dialog.isShowing() || dialog.getWindow().isActive()) {
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("response", 131073);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KakaoImpl.onPostStory(result);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Kakao instance and post strings are set from KakaoImpl before the base class's
		// onCreate runs.
		kakao = KakaoImpl.getKakao();
		executeURLString = KakaoImpl.getPostStoryExecuteString();
		message = KakaoImpl.getPostStoryMessage();
		super.onCreate(savedInstanceState);
		
		ProgressBar pb = new ProgressBar(getApplicationContext());
		pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pb.setPadding(10, 10, 10, 10);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialog = builder.create();
		dialog.setView(pb);
		dialog.setCancelable(false);
		
		// A non-empty message from KakaoImpl prefills the text field; otherwise the field keeps
		// its default.
		if(message != null && message.length() != 0) {
			etContent.setText(message);
		}
	}
	
	@Override
	public void postStory() {
		// The image URL carries the bitmap's pixel size, e.g. a 640x480 bitmap gives
		// mediaPath?width=640&height=480.
		String url = mediaPath + "?width=" + bitmap.getWidth() + "&height=" + bitmap.getHeight();
		// The same execute URL is listed once for android and once for ios.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String,String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("os", "android");
		map.put("executeurl", executeURLString);
		list.add(map);
		map = new HashMap<String, String>();
		map.put("os", "ios");
		map.put("executeurl", executeURLString);
		list.add(map);
		
		String content = etContent.getText().toString();
		boolean enablePermission = cbPermission.isChecked();
		
		kakao.postStory(new KakaoResponseHandler(getApplicationContext()){
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				Log.v(TAG, "onComplete. httpStatus : " + httpStatus + ", kakaoStatus : " + kakaoStatus + ", result : " + result);
				if(dialog.isShowing() || dialog.getWindow().isActive()) {
					dialog.dismiss();
				}
				try {
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
					// Success is reported as response 0 along with both statuses, and then the
					// activity finishes.
					result.put("response", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				KakaoImpl.onPostStory(result);
				finish();
			}
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Log.v(TAG, "onError. httpStatus : "+httpStatus+", kakaoStatus : "+kakaoStatus+", result : " + result);
				if(dialog.isShowing() || dialog.getWindow().isActive()) {
					dialog.dismiss();
				}
				try {
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
					// On error the HTTP status doubles as the response code, and the activity is
					// not finished.
					result.put("response", httpStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				KakaoImpl.onPostStory(result);
			}
			@Override
			public void onStart() {
				super.onStart();
				if(!dialog.isShowing() || dialog.getWindow().isActive()) {
					dialog.show();
				}
			}
		}, content, url, enablePermission, list);
	}
}
