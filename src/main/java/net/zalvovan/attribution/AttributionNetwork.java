package net.zalvovan.attribution;

import android.content.Context;

import net.zalvovan.Log;
import net.zalvovan.core.HttpAsyncTask;

/**
 * Attribution 정보를 서버로 전송한다.
 *
 */
public class AttributionNetwork {

	private static String APP_CLICK = "/ver1/app/click";
	private static String LAUNCH = "/ver1/launch";

	/** TAG */
	private static final String TAG = "Attribution";

	/**
	 * 리퍼러 정보를 담고 있는 Data Class
	 */
	public static class AttributionData {
		/** App Click 시 게임 코드 */
		public String gameCode;
		/** App Click Ad 인덱스 */
		public int adKey;
		/** App Click 단말 고유키 */
		public String deviceKey;
		/** App Click 플랫폼 광고 ID */
		public String platformAdId;
		/** App Click 채널 유저 ID */
		public String channelUserId;
	};

	/**
	 * 리퍼러 정보를 서버로 전송
	 * @param context 액티비티 context
	 * @param requestURL 요청 URL
	 * @param data 리퍼러 정보
	 * @param listener HTTP 전송시 호출될 Callback
	 */
	public static void appClick(final Context context, final String requestURL, final AttributionData data, final HttpAsyncTask.HttpAsyncTaskListener listener) {
		StringBuffer requestURLBuf = new StringBuffer();
		// Values are appended without URL encoding, so a field containing '&', '=' or spaces
		// alters the query; null fields become the text "null".
		requestURLBuf.append(requestURL).append(APP_CLICK)
				.append("?targetGameCode=").append(data.gameCode)
				.append("&adKey=").append(data.adKey)
				.append("&deviceKey=").append(data.deviceKey)
				.append("&platformAdId=").append(data.platformAdId)
				.append("&channelUserId=").append(data.channelUserId)
				.append("&userId=").append(data.channelUserId);

		// The request runs asynchronously; results arrive only through listener, and context is
		// not used.
		HttpAsyncTask asyncTask = new HttpAsyncTask(requestURLBuf.toString(), "GET");
		asyncTask.execute(listener);

		Log.v(TAG, "appClick");
	}

	/**
	 * Launch 로그를 서버로 전송
	 * @param context 액티비티 context
	 * @param requestURL 요청 URL
	 * @param data 리퍼러 정보
	 * @param listener HTTP 전송시 호출될 Callback
	 */
	public static void launch(final Context context, final String requestURL, final AttributionData data, final HttpAsyncTask.HttpAsyncTaskListener listener) {
		StringBuffer requestURLBuf = new StringBuffer();
		// Unlike appClick, adKey is not sent; the same unencoded and null rules apply.
		requestURLBuf.append(requestURL).append(LAUNCH)
				.append("?targetGameCode=").append(data.gameCode)
				.append("&deviceKey=").append(data.deviceKey)
				.append("&userId=").append(data.channelUserId)
				.append("&platformAdId=").append(data.platformAdId)
				.append("&channelUserId=").append(data.channelUserId);

		HttpAsyncTask asyncTask = new HttpAsyncTask(requestURLBuf.toString(), "GET");
		asyncTask.execute(listener);

		Log.d(TAG, "launch");
	}
}
