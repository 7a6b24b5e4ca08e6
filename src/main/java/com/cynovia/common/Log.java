/*
 * Wraps Android logging behind one shared tag and a debug switch that starts off. The switch is
 * read from the app's manifest metadata by onCreate, so Print, PrintError and PrintWarning drop
 * every message until onCreate or a direct write to the public debug field turns it on. The tag
 * can be replaced at any time with SetTagString. PrintStackTrace renders an exception's trace into
 * a string and sends it through PrintError, so it is gated by the same switch.
 */
package com.cynovia.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log
{
	//로그 사용할 시스템의 Tag
	private static String mTag = "Seed9";
	
	private static final String KEY_BOOL_DEBUG = "com.cynovia.common.Log.debug";

	public static boolean debug = false;

	/**
	 * Returns null when the package info or its metadata bundle is missing, or when the app's own
	 * package name can't be resolved.
	 */
	public static String getStringFromMetadata(Context c, String key) {
		ApplicationInfo ai;
		try {
			ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			if (ai == null)
				return null;
			if (ai.metaData == null)
				return null;
			return ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Uses the same lookup as above and falls back to defaultValue in every failure case,
	 * including a key that is absent from the bundle.
	 */
	public static boolean getBooleanFromMetadata(Context c, String key, boolean defaultValue) {
		ApplicationInfo ai;
		try {
			ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			if (ai == null)
				return defaultValue;
			if (ai.metaData == null)
				return defaultValue;
			return ai.metaData.getBoolean(key, defaultValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public static void onCreate(Context context) {
		debug = getBooleanFromMetadata(context, KEY_BOOL_DEBUG, false);
	}
	/**
	 * 로그 사용할 Tag 이름을 설정한다(기본(Seed9). 
	 * @param tag 로그사용할 tag 이름
	 */
	public static void SetTagString(String tag){
		mTag = tag;
	}

	/**
	 * @param message 로그 출력할 메시지
	 * 디버그 출력 Message
	 */
	public static void Print(String message)
	{
		if( debug )
			android.util.Log.d(mTag, message);
	}
	
	public static void PrintError(String message)
	{
		if( debug )
			android.util.Log.e(mTag, message);
	}
	
	public static void PrintWarning(String message)
	{
		if( debug )
			android.util.Log.w(mTag, message);
	}
	
	public static void PrintStackTrace(Exception e)
	{
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		
		PrintError(errors.toString());
	}
	
	
}
