/*
 * Bridges Unity calls to Firebase Analytics. Loading the class logs a line and passes the class to
 * Common.addActivityHandler. create must run before any event or user property is sent, because it
 * fetches the shared analytics instance for UnityPlayer.currentActivity.
 */
package com.cynovia.unityplugins;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;

public class UnityPluginFirebase {
	static FirebaseAnalytics mFirebaseAnalytics;

	static {
		Log.Print("Created Firebase plugin.");
		Common.addActivityHandler(UnityPluginFirebase.class);
	}

	public static void create() {
		initFirebase();
		
	}
	
	/**
	 * 파이어베이스 로드
	 */
	public static void initFirebase(){
		try{
			// Needs UnityPlayer.currentActivity to be set; any exception here leaves
			// mFirebaseAnalytics unset and is only printed.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);
			
			if( mFirebaseAnalytics == null )
			{
				Log.Print("Firebase load fail.");
			}
			else
				Log.Print("Firebase load success.");
		}catch(Exception e){
			try {
				e.printStackTrace();
			}catch (Exception e2){
				e2.printStackTrace();
			}
		}
	}

	/**
	 * 파이어베이스 로그 생성
	 * @param eventName - 로그 이벤트 이름
	 * @param _key - 파라미터 키
	 * @param _value - 파라미터 값
	 */
	public static void sendLogEvent( String eventName, String _key, String _value ) {
		try{
			// Each event carries exactly one string parameter; if create has not run,
			// mFirebaseAnalytics is null and the resulting exception is caught and printed.
			Bundle bundle = new Bundle();
			bundle.putString(_key, _value);
			mFirebaseAnalytics.logEvent( eventName, bundle);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * 파이어 베이스 유저 프로퍼티 설정
	 * @param key - 프로퍼티 이름
	 * @param value - 프로퍼티 값
	 */
	public static void setUserProperty( String key, String value ){
		try{
			mFirebaseAnalytics.setUserProperty(key,  value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onDestroy() {
	}

	public static void onStart() {
	}

	public static void onNewIntent(Intent intent) {
	}
}
