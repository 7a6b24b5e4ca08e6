/*
 * Sends two platform logs through LogImpl, each as a map of named values: sendNewVersion goes
 * under category SDK_VERSION with detail 1, and sendCloseLog goes under UIVIEW with detail
 * UIVIEW_FORUM_CLOSE.
 */
package com.zalvovan.forum.view.common;

import net.zalvovan.impl.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The forum's platform logs: a new plug-in version (6/1), and the forum closed (102/19) with its
 * type, how long it was open and its tracking id.
 */
public class ForumWebViewLog {
    public static final int SDK_VERSION = 6;
    public static final int UIVIEW = 102;
    public static final int UIVIEW_FORUM_CLOSE = 19;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);
        // Same category, detail and keys as ProfileLog.sendNewVersion; only the kitName the caller
        // gives tells the two apart.
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map);
    }

    public static void sendCloseLog(int type, long gapTime, String trackingId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", type);
        // The caller's gapTime is reported under the key stayTime.
        map.put("stayTime", gapTime);
        map.put("trackingId", trackingId);
        LogImpl.getInstance().sendPlatformLog(UIVIEW, UIVIEW_FORUM_CLOSE, map);
    }
}
