/*
 * Builds a key-value map describing one Kakao action and hands it to LogImpl.sendPlatformLog with
 * a category constant and a sub-code. The social actions use COMMUNITY, each with its own
 * sub-code, and carry the game code and channel; sendNewVersion uses SDK_VERSION and carries only
 * its three arguments. Each call builds a fresh map and makes exactly one sendPlatformLog call.
 */
package com.zalvovan.kakao;

import net.zalvovan.Configuration;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class KakaoLog {
    /**
     * Category values passed as the first argument of sendPlatformLog; each method supplies the
     * sub-code itself.
     */
    public static final int SDK_VERSION = 6;
    public static final int COMMUNITY = 101;


    /**
     * Reads the game code through the static Configuration.getGameCode, whereas the other methods
     * use ConfigurationImpl.getInstance().
     */
    public static void requestFriends(String channelCode, int buddy, int playBuddy) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", Configuration.getGameCode());
        map.put("ChannelCode", channelCode);
        map.put("PlayBuddy_CNT", buddy);
        map.put("UnplayBuddy_CNT", playBuddy);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, map);
    }

    public static void sendMessage(String channelCode, String receiverID) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        map.put("ChannelCode", channelCode);
        map.put("ReceiverId", receiverID);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 2, map);
    }

    public static void postStory(String channelCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        map.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 3, map);
    }

    /**
     * Keys here start in lowercase, unlike the capitalised keys elsewhere; the three arguments go
     * to kitName, version and gameCode in order.
     */
    public static void sendNewVersion(String emulator, String device, String simulator) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("kitName", emulator);
        map.put("version", device);
        map.put("gameCode", simulator);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map);
    }

    public static void requestMyProfile(String channelCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        map.put("ChannelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, map);
    }
}
