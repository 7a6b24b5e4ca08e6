/*
 * Exposes game logging and the common log elements to the game, and passes the session's sign-in
 * on to a listener. sendGameLog merges the description into a copy of the caller's data and hands
 * it to LogImpl. getElements queues a task on LogThread that turns LogManager's common log into
 * JSON text. The single instance exists so the session can load it as a plug-in, and its only
 * event, onSignedSession, calls whatever listener setCommonLogEventListener last stored.
 */
package com.zalvovan.log;


import com.zalvovan.Log;
import com.zalvovan.log.impl.LogThread;
import com.zalvovan.plugin.IRequest;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.log.LogManager;

import org.json.JSONObject;

/**
 * The game's logs and the common log elements, the fields the SDK adds to every log entry (player,
 * country, device, world, character, ...). They are the SDK's own: LogImpl sends the game log and
 * LogManager builds the common elements. The session drives it as a plug-in
 * (res/xml/nmplugin.xml): a sign-in changes the elements, which the listener is told of.
 */
public class CommonLog implements IRequest {

    private static final String TAG = CommonLog.class.getName();

    public interface CommonLogEventListener {
        void onUpdated();
    }

    public interface ElementListener {
        void onGetElements(String elements);
    }

    /**
     * Volatile, so a listener set on one thread is seen by onSignedSession running on another.
     */
    private static volatile CommonLogEventListener commonLogEventListener;

    /**
     * Holder idiom: the instance is made on the first getInstance call, and the JVM's class
     * initialization makes that thread-safe without a lock.
     */
    private static class CommonLogHolder {
        static final CommonLog instance = new CommonLog();
    }

    public static CommonLog getInstance() {
        return CommonLogHolder.instance;
    }

    private CommonLog() {
    }

    /**
     * The game log of the category (I_LogId) and log id (I_LogDetailId); the description goes in
     * the log's data under "Description", beside the given data.
     */
    public static void sendGameLog(int category, int logId, String description, Map<String, Object> data) {
        Log.APICalled("void CommonLog.sendGameLog()", "Parameters\ncategory : " + category + "\nlogId : " + logId
                + "\ndescription : " + description + "\ndata : " + data);
        // A fresh map, so the caller's data is never changed. With data {"Description":"a"} and
        // description "b", the log gets "b".
        Map<String, Object> logDes = new HashMap<>();
        if (data != null) {
            logDes.putAll(data);
        }
        if (description != null && !description.isEmpty()) {
            logDes.put("Description", description);
        }
        LogImpl.getInstance().sendGameLog(category, logId, "0", logDes);
    }

    public static void setCommonLogEventListener(CommonLogEventListener listener) {
        Log.APICalled("void CommonLog.setCommonLogEventListener()", "Parameters\nlistener : " + listener);
        commonLogEventListener = listener;
    }

    /** The common log elements as a JSON object, built on the log thread. */
    public static void getElements(final ElementListener listener) {
        Log.APICalled("void CommonLog.getElements()", "Parameters\nlistener : " + listener);
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                String elements = new JSONObject(LogManager.getInstance().getCommonLog()).toString();
                Log.d(TAG, "elements : " + elements);
                // Runs on the log thread after any log work queued earlier, so the listener is
                // called there, not on the caller's thread.
                if (listener != null) {
                    listener.onGetElements(elements);
                }
            }
        });
    }

    @Override
    public void onSignedSession() {
        // Read once into a local, so a listener cleared between the check and the call can't lead
        // to a call on null.
        CommonLogEventListener listener = commonLogEventListener;
        if (listener != null) {
            listener.onUpdated();
        }
    }
}
