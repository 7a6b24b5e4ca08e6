/*
 * Builds the parameter maps for exit-view analytics and hands them to LogImpl. Show and click
 * events carry the game code and an ExitKey, which is either the server seq or a negative button
 * key from ExitDialog, and go through sendPlatformLog; the version event names the module and
 * version instead.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ExitLog {
	public static final String TAG = "ZalvovanLog";
	public static final int SDK_VERSION = 6;
	public static final int PROMOTION = 102;

	public static void clickExitView(int seq) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("GameCode", Configuration.getGameCode());
		params.put("ExitKey", seq);

		LogImpl logImpl = LogImpl.getInstance();
		logImpl.sendPlatformLog(PROMOTION, 18, params);
	}

	/**
	 * Unlike the other events, this one goes through savePlatformLog, which takes an application
	 * context; when none is available it logs an error and records nothing.
	 */
	public static void exitGame(int seq) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("GameCode", Configuration.getGameCode());
		params.put("ExitKey", seq);

		ActivityManager activityManager = ActivityManager.getInstance();
		Context context = activityManager.getApplicationContext();
		if (context == null) {
			Log.e(TAG, "context is null");
			return;
		}
		LogImpl logImpl = LogImpl.getInstance();
		logImpl.savePlatformLog(context, PROMOTION, 18, params);
	}

	public static void sendNewVersion(String moduleName, String version, String gameCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kitName", moduleName);
		params.put("version", version);
		params.put("gameCode", gameCode);

		LogImpl logImpl = LogImpl.getInstance();
		logImpl.sendPlatformLog(SDK_VERSION, 1, params);
	}

	public static void showExitView(int seq) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("GameCode", Configuration.getGameCode());
		params.put("ExitKey", seq);

		LogImpl logImpl = LogImpl.getInstance();
		logImpl.sendPlatformLog(PROMOTION, 17, params);
	}
}
