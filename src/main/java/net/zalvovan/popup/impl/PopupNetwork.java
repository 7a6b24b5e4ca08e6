/*
 * Builds two server requests and hands each to an HttpAsyncTask, which reports back through the
 * caller's listener. Nothing is returned or stored here, so each call stands alone and may be made
 * in any order.
 */
package net.zalvovan.popup.impl;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

/**
 * 마블 팝업을 호출하기 위한 네트워크 메소드 정의
 *
 */
class PopupNetwork {
	private static final String TAG = PopupNetwork.class.getName();
	
	/**
	 * Posts to serverUrl + "/mobileNotice/" + gameCode + "/getNoticeCount" with marketType as the
	 * only form parameter. The path pieces are appended exactly as given, without encoding.
	 */
	public static void getNoticeCount(String serverUrl, String gameCode, String marketType, final HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "Request noticeCount");
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl);
		strUrl.append("/mobileNotice/");
		strUrl.append(gameCode);
		strUrl.append("/getNoticeCount");
		
		HttpAsyncTask task = new HttpAsyncTask(strUrl.toString(), "POST");
		Map<String, String> map = new HashMap<String, String>();
		map.put("marketType", marketType);
		task.execute(map, listener);
	}
	
	/**
	 * Sends a GET with an empty parameter map because every value rides in the query string.
	 * userId and the configuration values are appended unencoded.
	 */
	public static void requestMarblePopInfo(Context context, String serverUrl, String userId, final HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.d(TAG, "Request popupInfo");
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl);
		strUrl.append("?gameCode=").append(Configuration.getGameCode());
		strUrl.append("&version=").append(Utils.getAppVersion(context));
		strUrl.append("&market=").append(Configuration.getMarket());
		strUrl.append("&userId=").append(userId);
		strUrl.append("&platform=").append("NMP");
		
		HttpAsyncTask task = new HttpAsyncTask(strUrl.toString(), "GET");
		task.execute(new HashMap<String, String>(), listener);
	}
}
