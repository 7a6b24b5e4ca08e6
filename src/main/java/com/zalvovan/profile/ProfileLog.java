/*
 * One static method builds a map of kitName, version and gameCode and sends it through LogImpl as
 * a platform log of category SDK_VERSION with detail 1, the same shape
 * ForumWebViewLog.sendNewVersion sends.
 */
package com.zalvovan.profile;

import net.zalvovan.impl.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the profile plug-in's platform logs.
 */
public class ProfileLog {
    public static final int SDK_VERSION = 6;

    /**
     * A new plug-in version ran for the first time.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("kitName", kitName);
        map.put("version", version);
        map.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map);
    }
}
