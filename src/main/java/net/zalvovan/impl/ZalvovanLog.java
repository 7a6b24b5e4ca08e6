/*
 * Builds a key/value body for each app or user event and hands it to the LogImpl singleton, tagged
 * with a category constant and an integer sub-code that picks the event within that category. Most
 * methods call sendPlatformLog right away. heartBeat, receivedPushExecute and exitGame call
 * savePlatformLog with a Context instead. Nearly every body carries GameCode from Configuration.
 * Three static timestamps pair a show call with a later close call, so the close event can report
 * elapsed time. The attribution events build and send their bodies on SessionImpl's thread pool.
 */
package net.zalvovan.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.util.Utils;

public class ZalvovanLog {

    /**
     * Tag used for the Android log line that exitGame writes when no application context is
     * available.
     */
    public final static String TAG = "ZalvovanLog";

	/**
	 * Category codes, passed as the first argument to sendPlatformLog or savePlatformLog. The
	 * second argument is a literal sub-code chosen by each method, so the same sub-code can mean
	 * different events in different categories.
	 */
	public final static int ACCOUNT = 1;
	public final static int GAME_START = 3;
	public final static int APP_STATUS = 4;
	public final static int HEART_BEAT = 99;
	public final static int PROFILE = 100;
	public final static int COMMUNITY = 101;
	public final static int PROMOTION = 102;
	public final static int PUSH = 103;
    public final static int ATTRIBUTION = 104;
    public final static int Latency = 201;
    public final static int CRASH_REPORT = 202;
    public final static int FACEBOOK_DEEP_LINK = 7777;

	/**
	 * Wall-clock milliseconds stored by showPopupView and read by closePopupView. It is a single
	 * shared static, so a second show before a close overwrites the first start time.
	 */
	private static long popupTime = 0;
	/**
	 * Wall-clock milliseconds stored by showNoticeView and read by closeNoticeView, with the same
	 * one-pending-view rule as popupTime.
	 */
	private static long noticeTime = 0;
	/**
	 * Holds a System.nanoTime reading rather than epoch milliseconds. The value only means
	 * something as a difference, which closeFreeChargeView converts to milliseconds.
	 */
	private static long freeChargeTime = 0;

	/**
	 * @param channel
	 *            채널정보 (Pid포함)
	 */
	public static void connecToChannel(Channel channel) {
		// Reports a channel link under ACCOUNT sub-code 8. The channel user ID is looked up from
		// the current SessionImpl for the given channel.
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("ActionChannelType", channel.getChannelCode());
		body.put("ActionChannelUserId", SessionImpl.getInstance().getChannelID(channel));
		body.put("GameCode", gameCode);

		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 8, body);
	}

	/**
	 * @param channel
	 *            채널정보 (Pid포함)
	 * @param channelUserID
	 *            채널 USERID
	 */

	public static void disconnecToChannel(Channel channel, String channelUserID) {
		// Reports a channel unlink under ACCOUNT sub-code 9. Unlike connecToChannel, the channel
		// user ID is taken from the caller, not from the session.
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("ActionChannelType", channel.getChannelCode());
		body.put("ActionChannelUserId", channelUserID);
		body.put("GameCode", gameCode);

		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 9, body);
	}

	public static void heartBeat(final Context context) {

		HashMap<String, Object> body = new HashMap<String, Object>();

		// Stored through the Context with an empty body rather than sent at once. The sub-code is
		// the literal 99 under the ACCOUNT category.
		LogImpl.getInstance().savePlatformLog(context, ACCOUNT, 99, body);
	}

	public static void gameStart() {
		HashMap<String, Object> body = new HashMap<String, Object>();

		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("GameCode", gameCode);
		// The channel code is the fixed literal 100, the same value signIn sends, rather than a
		// value read from a Channel.
		body.put("ChannelCode", 100);
		LogImpl.getInstance().sendPlatformLog(GAME_START, 1, body);
	}

	public static void foreGround() {
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("GameCode", gameCode);
		// The APP_STATUS sub-codes are 2 for foreground here and 1 for background in backGround.
		LogImpl.getInstance().sendPlatformLog(APP_STATUS, 2, body);
	}

	public static void backGround() {
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("GameCode", gameCode);
		LogImpl.getInstance().sendPlatformLog(APP_STATUS, 1, body);
	}

	public static void showCoupon() {
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("GameCode", gameCode);
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 6, body);
	}

	public static void showAchievement() {
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("GameCode", gameCode);
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 8, body);
	}

	public static void getBuddyList(int play, int unplay, Channel channel) {

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("PlayBuddy_CNT", play);
		body.put("UnplayBuddy_CNT", unplay);
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, body);
	}

	public static void postStory(Channel channel) {

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 3, body);
	}

	public static void getInviteList(Channel channel, int num) {

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("Invite_CNT", num);
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 6, body);
	}

	public static void getMyProfile(Channel channel) {

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, body);
	}

	public static void getInviterList(Channel channel) {

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 8, body);
	}

	public static void deleteInviters(Channel channel) {

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 9, body);
	}

	public static void sendMessage(Channel channel, String receiverId, String executeUrl) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("ReceiverId", receiverId);
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ChannelCode", channel.getChannelCode());

		// ExecuteUri is added only for a non-null URL and is form-encoded as UTF-8, so "a b&c"
		// becomes "a+b%26c". Java guarantees UTF-8 support, so the catch branch would only leave
		// the key out.
		if (executeUrl != null) {
			try {
				body.put("ExecuteUri", URLEncoder.encode(executeUrl, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		LogImpl.getInstance().sendPlatformLog(COMMUNITY, 2, body);
	}

	public static void updatePush() {
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PUSH, 1, body);
	}

	public static void sendPush(String receiverId) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		String gameCode = net.zalvovan.Configuration.getGameCode();
		body.put("GameCode", gameCode);
		body.put("ReceiverId", receiverId);

		LogImpl.getInstance().sendPlatformLog(PUSH, 2, body);
	}

	public static void receivePush(String receiverId, int pushType, int cid, long hidx, long sid) {
		HashMap<String, Object> body = new HashMap<String, Object>();
		String gameCode = net.zalvovan.Configuration.getGameCode();

		body.put("GameCode", gameCode);
		// A non-empty all-digit ID is sent as a number, so "12345" becomes 12345L. An ID such as
		// "ab12" or "" is kept as a string, and null is stored as null, because TextUtils.isEmpty
		// treats null as empty. The value goes under the SenderId key.
		if(!TextUtils.isEmpty(receiverId) && TextUtils.isDigitsOnly(receiverId))
			body.put("SenderId", Long.valueOf(receiverId));
		else
			body.put("SenderId", receiverId);
		body.put("PushType", pushType);
		body.put("CrossSegmentId", cid);
		body.put("HistoryId", hidx);
		body.put("SegmentId", sid);

		LogImpl.getInstance().sendPlatformLog(PUSH, 3, body);
	}

	/**
	 * Unlike receivePush, this takes the game code from the caller instead of Configuration. It
	 * also takes cid as a long, and it saves the event through the Context instead of sending it.
	 */
	public static void receivedPushExecute(final Context context, String gameCode, String receiverId, long cid, long hidx, long sid) {
        HashMap<String, Object> body = new HashMap<String, Object>();

        body.put("GameCode", gameCode);
        if(!TextUtils.isEmpty(receiverId) && TextUtils.isDigitsOnly(receiverId))
            body.put("SenderId", Long.valueOf(receiverId));
        else
            body.put("SenderId", receiverId);
        body.put("CrossSegmentId", cid);
        body.put("HistoryId", hidx);
        body.put("SegmentId", sid);

        LogImpl.getInstance().savePlatformLog(context, PUSH, 4, body);
    }

	public static void showNoticeView() {
		// Only records the start time; no event is logged until closeNoticeView.
		noticeTime = System.currentTimeMillis();
	}

	@SuppressLint("SimpleDateFormat")
	public static void closeNoticeView() {
		long currentTime = System.currentTimeMillis();
		// RemainTime is the milliseconds since the last showNoticeView, for example a show at
		// 1,000,000 and a close at 1,004,500 give 4500. If show was never called, noticeTime is 0
		// and the value is the whole epoch time. The field is not reset, so a second close
		// measures from the same show.
		long time = currentTime - noticeTime;

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("RemainTime", time);
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 13, body);
	}

	public static void clickNoticeView(int name) {
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("NoticeKey", name);
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 14, body);
	}

	public static void showPopupView() {
		popupTime = System.currentTimeMillis();
	}

	@SuppressLint("SimpleDateFormat")
	public static void closePopupView(int name, int popupKey, int cid, long hidx, long sid) {
		long currentTime = System.currentTimeMillis();
		// Same elapsed-time rule as closeNoticeView, measured from the last showPopupView.
		long time = currentTime - popupTime;

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("RemainTime", time);
		body.put("Location", name);
		body.put("PopupKey", popupKey);
		body.put("CrossSegmentId", cid);
		body.put("HistoryId", hidx);
		body.put("SegmentId", sid);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 15, body);
	}

	public static void clickPopupView(int name, int popupKey, int cid, long hidx, long sid) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		// The click event carries the same location, key and segment fields as closePopupView, but
		// without RemainTime, and it does not read popupTime.
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("Location", name);
		body.put("PopupKey", popupKey);
		body.put("CrossSegmentId", cid);
		body.put("HistoryId", hidx);
		body.put("SegmentId", sid);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 16, body);
	}

	public static void showExitView(int name) {
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ExitKey", name);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 17, body);
	}

	public static void clickExitView(int name) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ExitKey", name);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 18, body);
	}

	public static void exitGame(int name) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ExitKey", name);

		Context context = SessionImpl.getInstance().getApplicationContext();
		// Without an application context the event is dropped after a log line, because
		// savePlatformLog needs a Context.
		if (context == null) {
			Log.e(TAG, "context is null");
			return;
		}

		// Saved under PROMOTION sub-code 18, the same pair that clickExitView sends immediately.
		LogImpl.getInstance().savePlatformLog(context, PROMOTION, 18, body);
	}

	public static void showReviewView() {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 19, body);
	}

	public static void clickReviewButton(int name) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ClickButton", name);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 20, body);
	}

	public static void showGoodReviewViewSuccess() {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 21, body);
	}

	public static void rewardSuccess(String rewardCodes) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("RewardCode", rewardCodes);
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 22, body);
	}

	public static void rewardFail() {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 23, body);
	}

	public static void showConsultView() {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 24, body);
	}

	public static void showFreeChargeView() {
		// The start time is recorded before the show event is sent. nanoTime is monotonic, so the
		// later duration is not affected by wall-clock changes.
		freeChargeTime = System.nanoTime();

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(PROMOTION, 25, body);
	}

	public static void closeFreeChargeView() {
		long currentTime = System.nanoTime();
		// Integer division turns nanoseconds into whole milliseconds, for example 2,500,999,999 ns
		// becomes 2500. As with the other timers, a close without a prior show measures from 0.
		long time = (currentTime - freeChargeTime) / 1000000;

		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("RemainTime", time);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 26, body);
	}

	public static void clickShoutCut(String runGameCode) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("RunGameCode", runGameCode);

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 27, body);
	}

	public static void rewardFreeCharge() {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(PROMOTION, 28, body);
	}

	public static void sendLatency(int category, Map<String, Object> body) {
		// Changes the caller's map in place by dropping the Type entry before sending, so the map
		// passed in must be mutable. The category argument becomes the sub-code under Latency.
		if(body.containsKey("Type")) {
			body.remove("Type");
		}
		LogImpl.getInstance().sendPlatformLog(Latency, category, body);
	}

	public static void sendFacebookDeepLinkLog(Map<String, Object> body) {
		// The caller's map is sent as given; no GameCode is added here.
		LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, body);
	}
	
	public static void sendCrashReport(String content) {
		Map<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("ReportContent", content);

		LogImpl.getInstance().sendPlatformLog(CRASH_REPORT, 1, body);
	}

    /**
     * The synchronized lock covers only queuing the task. Building and sending the body run later
     * on a pool thread, so this returns before the log goes out. The ATTRIBUTION sub-codes are 1
     * here, 3 for install and 4 for launch.
     */
    public static synchronized void impression(final Context context, final int adkey, final String gamecode) {
        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> body = makeAttributionLog(context, adkey, gamecode);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 1, body);
            }
        });

    }

    public static void install(final Context context, final int adkey, final String gamecode) {

        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> body = makeAttributionLog(context, adkey, gamecode);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 3, body);
            }
        });

    }

    public static void launch(final Context context, final String gamecode) {

        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Passing 0 as adkey makes makeAttributionLog leave ADKey out of the launch body.
                final Map<String, Object> body = makeAttributionLog(context, 0, gamecode);
                LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 4, body);
            }
        });
    }

    private static Map<String, Object> makeAttributionLog(Context context, int adkey, String gamecode) {
        Map<String, Object> body = new HashMap<String, Object>();
        // GameCode is always the configured game, while the gamecode parameter is sent separately
        // as TargetGameCode.
        body.put("GameCode", net.zalvovan.Configuration.getGameCode());
        // An adkey of 0 means none: 5 gives ADKey 5, but 0 leaves the key absent.
        if (adkey != 0) {
            body.put("ADKey", adkey);
        }
        body.put("TargetGameCode", gamecode);
        // Adds the current player ID from SessionImpl and, through Utils, the device's Android ID
        // and advertising ID. This runs on the pool thread whenever it is called from impression,
        // install or launch.
        body.put("UserID", SessionImpl.getInstance().getPlayerID());
        body.put("DeviceKey", Utils.getAndroidID(context));
        body.put("PlatformADID", Utils.getAdvertisingId(context));

        return body;
    }

	public static void sendSetWorldLog(String worldId){
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("WorldId", worldId);

		// World selection and removal share the ACCOUNT category, with sub-codes 20 here and 21 in
		// sendRemoveWorldLog.
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 20, body);
	}

	public static void sendRemoveWorldLog(String worldId) {
		HashMap<String, Object> body = new HashMap<String, Object>();

		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("WorldId", worldId);

		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 21, body);
	}

	public static void signIn(Context context) {
		Map<String, Object> body = new HashMap<String, Object>();
		// Sign-in is ACCOUNT sub-code 2 with the fixed channel code 100. Unlike the attribution
		// path, the advertising ID is read on the caller's thread.
		body.put("ChannelCode", 100);
		body.put("GameCode", net.zalvovan.Configuration.getGameCode());
		body.put("PlatformADID", Utils.getAdvertisingId(context));
		LogImpl.getInstance().sendPlatformLog(ACCOUNT, 2, body);
	}
}
