package net.zalvovan.impl.log;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import com.zalvovan.cache.LogExtensionCache;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

import org.json.JSONObject;

/**
 * Sends game logs to the log server and keeps failed or deferred logs in QueueFile so a repeating
 * timer can resend them later.
 */
public class LogManager {
    private static final String TAG = "LogManager";

    public static final String PREFS_NAME = "GAME_LOG_DATA";
    public static final String PREFS_KEY = "GAME_LOG_DATA_KEY";
    public static final String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";
    static final Object lock = new Object();
    static final Object timer_lock = new Object();
    public static volatile int logTimeoutMilliseconds = 0;
    public static int MAX_LOG_TIMEOUT_MILLISECONDS = 1000 * 60 * 2;

    private Timer timer;
    private TimerTask task;

    protected LogManager() {
        timer = new Timer("ZalvovanSLog", true);
    }

    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    public void addGameLogData(final Map<String, Object> gameLogData) {
        Context context = getContext();
        if (null == context) {
            Log.e(TAG, "addGameLogData. context is null");
            return;
        }

        if (null == gameLogData) {
            Log.e(TAG, "addGameLogData. gameLogData is null");
            return;
        }

        Log.v(TAG, "addGameLogData . gameLogData : " + gameLogData);

        // 공통로그 데이터 추가
        Map<String, Object> commonLog = getCommonLog();
        // Common fields are put after the caller's, so a caller key of the same name (I_PID, I_Now
        // and the rest) is overwritten. This also changes the caller's map.
        gameLogData.putAll(commonLog);

        List<Map<String, Object>> gameLogList = new ArrayList<Map<String, Object>>();
        gameLogList.add(gameLogData);
        sendGameLogListToServer(context, gameLogList);
    }

    private Map<String, Object> getCommonLog() {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("I_PID", sessionImpl.getPlayerID());
        jsonMap.put("I_CountryCD", sessionImpl.getCountryCode());
        jsonMap.put("I_LanguageCD", Locale.getDefault().toString());
        jsonMap.put("I_OS", "1");
        jsonMap.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
        jsonMap.put("I_DeviceModel", Utils.getDeviceModelName());
        jsonMap.put("I_TimeZone", Utils.getTimeZoneOnLog());
        jsonMap.put("I_SDKVersion", Configuration.getSDKVersion());
        jsonMap.put("I_ChannelType", getChannelTypeData());
        // This placeholder is always replaced further down by the client IP, or by an empty string
        // when there is none.
        jsonMap.put("I_ConnectIP", "0");
        jsonMap.put("I_TID", sessionImpl.getTrackingID());

        String joinedCountryCode = sessionImpl.getJoinedCountryCode();
        if (TextUtils.isEmpty(joinedCountryCode)){
            // Empty values are sent as empty strings rather than left out, so every log carries
            // the same set of keys.
            jsonMap.put("I_JoinedCountryCode", new String());
        } else {
            jsonMap.put("I_JoinedCountryCode", joinedCountryCode);
        }

        // A null context is only logged here. It is still passed to getAndroidID and getAppVersion
        // below.
        Context context = SessionImpl.getInstance().getApplicationContext();
        if (null == context) {
            Log.e(TAG,"context is null");
        }

        String region = sessionImpl.getRegion();
        if (TextUtils.isEmpty(region)) {
            jsonMap.put("I_Region", new String());
        } else {
            jsonMap.put("I_Region", region);
        }

        String I_UDID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(I_UDID)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            jsonMap.put("I_UDID", new String());
        } else {
            jsonMap.put("I_UDID", I_UDID);
        }

        String I_ConnectIP = sessionImpl.getClientIP();
        if (TextUtils.isEmpty(I_ConnectIP)) {
            jsonMap.put("I_ConnectIP", new String());
        } else {
            jsonMap.put("I_ConnectIP", I_ConnectIP);
        }

        String I_PlatformADID = sessionImpl.getPlatformADID();
        if (TextUtils.isEmpty(I_PlatformADID)) {
            jsonMap.put("I_PlatformADID", new String());
        } else {
            jsonMap.put("I_PlatformADID", I_PlatformADID);
        }

        String I_World = sessionImpl.getWorld();
        if (TextUtils.isEmpty(I_World)) {
            jsonMap.put("I_World", new String());
        } else {
            jsonMap.put("I_World", I_World);
        }

        jsonMap.put("I_GameVersion", Utils.getAppVersion(context));
        // The extra log fields of the newer generation, such as I_NMCharacterID (Profile.setCharacterID).
        jsonMap.putAll(LogExtensionCache.getInstance().getAll());

        // I_Now is the moment the log was built. For a queued log it is the moment it was saved,
        // not the moment it was sent. The pattern gives a result like "2024-01-31 13:05:09:042".
        // The separator before the milliseconds is a colon, not a dot.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        jsonMap.put("I_Now", simpleDateFormat.format(Calendar.getInstance().getTime()));
        return jsonMap;
    }

    /**
     * Joins the codes of every channel that has a non-empty ID, in Channel.values() order, such as
     * "A,B". When no channel has an ID the result is "100".
     */
    public String getChannelTypeData() {
        StringBuffer buffer = new StringBuffer();
        boolean noArgument = true;
        SessionImpl sessionImpl = SessionImpl.getInstance();
        for (Channel channel : Channel.values()) {
            String channelID = sessionImpl.getChannelID(channel);
            if (!TextUtils.isEmpty(channelID)) {
                noArgument = false;
                if (0 < buffer.length()) {
                    buffer.append(",");
                }
                buffer.append(channel.getChannelCode());
            }
        }

        if (noArgument) {
            buffer.append("100");
        }

        return buffer.toString();
    }

    /**
     * A failed send writes the whole batch back to the queue. Entries the timer took out of the
     * queue are therefore not lost when a send fails.
     */
    private void sendGameLogListToServer(final Context context, final List<Map<String, Object>> gameLogDataList) {
        if (null == gameLogDataList || 0 == gameLogDataList.size()) {
            Log.e(TAG, "gameLogDataList is null");
            return;
        }

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("I_LogId", 0);
        param.put("I_LogDetailId", 0);
        param.put("I_PCSeq", 0);
        param.put("I_PID", SessionImpl.getInstance().getPlayerID());
        param.put("I_GameCode", "netmarbles");
        param.put("I_ConnectIP", "0");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        param.put("I_RequestTime", simpleDateFormat.format(Calendar.getInstance().getTime()));
        // The logs are sent as a list, so a single call and a timer batch use the same envelope.
        param.put("I_LogDes", gameLogDataList);

        sendGameLog(param, new SendGameLogDataListener() {
            @Override
            public void onSend(boolean success) {
                if (success) {
                    Log.d(TAG, "Send game log success");
                } else {
                    Log.d(TAG, "Send game log failed. add fail log");
                    addGameLogDataList(context, gameLogDataList);
                }
            }
        });
    }

    private interface SendGameLogDataListener {
        void onSend(boolean success);
    }

    private void sendGameLog(final Map<String, Object> param, final SendGameLogDataListener listener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String logUrl = sessionImpl.getUrl("logUrl");
        // With no log URL the send counts as failed, and the logs are queued for a later try. When
        // there is an Activity the listener runs on the UI thread.
        if (null == logUrl) {
            if (null == listener) {
                Log.v(TAG, "sendGameLog. listener is null");
            } else {
                Activity activity = sessionImpl.getActivity();
                if (null == activity) {
                    Log.v(TAG, "sendGameLog. Activity is null");
                    listener.onSend(false);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(false);
                        }
                    });
                }
            }

            return;
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(logUrl, "POST");
        httpAsyncTask.addHeader("Content-Encoding", "gzip");
        httpAsyncTask.addHeader("Charset", "UTF-8");
        httpAsyncTask.addHeader("Content-type", "application/octet-stream");

        JSONObject jsonObject = (JSONObject)Utils.toJSON(param);
        // The body is the form-style text "body=<json>", gzipped, and sent as an octet stream with
        // a gzip Content-Encoding header.
        String parameters = "body=" + jsonObject.toString();

        Log.v(TAG, new StringBuffer().append("Request sendGameLog").append("\nbody : ").append(parameters).toString());
        httpAsyncTask.execute(encodeToGZip(parameters), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(body)) {
                        if (null != listener)
                            listener.onSend(false);
                    } else {
                        // The server replies with a JSON string literal, quotes included. Only
                        // "RETRY" or an empty body causes a requeue. Any other reply counts as
                        // sent, so such logs are never resent.
                        if (body.equals("\"OK\"")) {
                            if (null != listener)
                                listener.onSend(true);
                        } else if (body.equals("\"RETRY\"")) {
                            if (null != listener)
                                listener.onSend(false);
                        } else {
                            Log.w(TAG, "Unexpected result : " + body);
                            if (null != listener)
                                listener.onSend(true);
                        }
                    }
                } else {
                    if (null != listener)
                        listener.onSend(false);
                }
            }
        });
    }

    /**
     * The stream has to be closed before toByteArray so the gzip trailer is written. If an
     * exception is thrown, the bytes may be partial or empty.
     */
    private byte[] encodeToGZip(String parameters) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        GZIPOutputStream gzipOStream = null;
        try {
            gzipOStream = new GZIPOutputStream(bos);
            gzipOStream.write(parameters.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (null != gzipOStream) {
                try {
                    gzipOStream.close();
                } catch (IOException e) {
                   // Do nothing
                }
            }
        }
        return bos.toByteArray();
    }

    /**
     * Stores the log only in the queue, without sending it. The next timer run will pick it up.
     * The common fields are added now, so I_Now reflects the time of saving.
     */
    public synchronized void saveGameLogData(Context context, Map<String, Object> gameLogData) {
        if (null == gameLogData || 0 == gameLogData.size()) {
            Log.e(TAG, "saveGameLogData. gameLogData is null or empty");
            return;
        }
        gameLogData.putAll(getCommonLog());
        try {
            JSONObject jsonObject = (JSONObject)Utils.toJSON(gameLogData);
            QueueFile.getInstance().add(jsonObject);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Each map is written separately, so a map that cannot be converted is skipped without losing
     * the others.
     */
    private synchronized void addGameLogDataList(Context context, List<Map<String, Object>> gameLogDatas) {
        Log.v(TAG, "addGameLogDataList.");
        if (null == context) {
            Log.e(TAG, "addGameLogDataList. context is null");
            return;
        }

        if (null == gameLogDatas || 0 == gameLogDatas.size()) {
            Log.v(TAG, "addGameLogDataList. gameLogDatas is null or empty");
            return;
        }

        QueueFile queueFile = QueueFile.getInstance();
        for (Map<String, Object> gameLogData : gameLogDatas) {
            try {
                JSONObject jsonObject = new JSONObject(gameLogData);
                queueFile.add(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final int SEND_LOG_COUNT = 5;
    /**
     * The value is in megabytes and is compared with the estimated heap space left: maxMemory
     * minus used memory.
     */
    private final long SEND_LOG_LIMIT_MEMORY = 2; // 남은 메모리가 2MB 이상 일 때에는 저장 로그 전송

    /**
     * Replaces any running schedule. Calling this again cancels the previous task, so only one
     * repeating send stays active.
     */
    public void makeLogTimer() {
        synchronized (timer_lock) {
            if (null != task) {
                task.cancel();
            }
            task = new TimerTask() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (null == context) {
                        Log.e(TAG, "It is the time to saved log. but context is null");
                        return;
                    }

                    QueueFile queueFile = QueueFile.getInstance();
                    int fileSize = queueFile.size();
                    if (0 == fileSize) {
                        Log.v(TAG, "It is the time to saved log. but saved fail log is null or empty");
                        return;
                    }
                    final Runtime runtime = Runtime.getRuntime();
                    // Used memory is totalMemory minus freeMemory. For example, max 256, total 100
                    // and free 40 gives 256 - 60 = 196 MB remaining.
                    long remainMemoryMB = ((runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory())) / (1024 * 1024);
                    if (SEND_LOG_LIMIT_MEMORY <= remainMemoryMB) {
                        final List<Map<String, Object>> gameLogDataList = new ArrayList<Map<String, Object>>();

                        // peek() removes each entry as it reads it. At most SEND_LOG_COUNT entries
                        // leave the queue per run, and sendGameLogListToServer requeues them if
                        // the send fails.
                        for (int i = 0; i < fileSize; i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = queueFile.peek();
                                if (null != jsonObject) {
                                    Map<String, Object> map = Utils.toMap(jsonObject);
                                    gameLogDataList.add(map);
                                }
                            } catch (Exception e) {
                               e.printStackTrace();
                               break;
                            }
                            // 로그 전송 개수 제한
                            if (SEND_LOG_COUNT == gameLogDataList.size()) {
                                break;
                            }
                        }
                        sendGameLogListToServer(context, gameLogDataList);
                    } else {
                        Log.v(TAG, "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                    }
                }
            };
        }

        int intervalMinutes = Configuration.getSendGameLogDataIntervalMin();
        Log.v(TAG, "getSendGameLogDataIntervalMin : " + intervalMinutes);
        // Values below 1 are raised to 1, so the delay and period are never zero or negative. A
        // value of 0 or less would make Timer.schedule throw.
        if (1 > intervalMinutes) {
            Log.w(TAG, "SendGameLogDataIntervalMin is less than 1. set 1");
            intervalMinutes = 1;
        }

        Log.v(TAG, "Make a new timer. interval(minutes) : " + intervalMinutes);
        try {
            // The first run comes one full interval after scheduling, and later runs repeat at the
            // same interval. For example, 5 minutes gives 300000 ms.
            timer.schedule(task, intervalMinutes * 1000 * 60, intervalMinutes * 1000 * 60);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the configured context when there is no Activity, so the timer can still run
     * without a UI.
     */
    private Context getContext() {
        Activity activity = SessionImpl.getInstance().getActivity();
        if (null == activity) {
            return Configuration.getContext();
        }
        return activity.getApplicationContext();
    }

}
