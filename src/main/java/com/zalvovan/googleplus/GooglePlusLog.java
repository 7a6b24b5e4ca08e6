/*
 * Builds parameter maps for platform log events and hands each one to LogImpl.sendPlatformLog
 * together with two integer codes. Most methods add the configured game code themselves, while
 * sendNewVersion takes it as an argument. The constants below serve as codes, and some events pass
 * literal codes inline.
 */
package com.zalvovan.googleplus;

import com.google.android.gms.games.stats.PlayerStats;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class GooglePlusLog {
    /**
     * GOOGLE_PLUS, SDK_VERSION and COMMUNITY are only used as the first code; ACCOUNT is the
     * second code for player stats and version events but the first code for the sign-in failure
     * event.
     */
    public static final int GOOGLE_PLUS = 1000;
    public static final int ACCOUNT = 1;
    public static final int COMMUNITY = 101;

    public static final int SDK_VERSION = 6;

    /**
     * Sends ten PlayerStats readings plus the game code, each stored in the map as returned
     * without conversion; playerStats must not be null.
     */
    public static void playerStats(PlayerStats playerStats) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        parameter.put("AverageSessionLength", playerStats.getAverageSessionLength());
        parameter.put("DaysSinceLastPlayed", playerStats.getDaysSinceLastPlayed());
        parameter.put("ChurnProbability", playerStats.getChurnProbability());
        parameter.put("NumberOfPurchases", playerStats.getNumberOfPurchases());
        parameter.put("NumberOfSessions", playerStats.getNumberOfSessions());
        parameter.put("SessionPercentile", playerStats.getSessionPercentile());
        parameter.put("SpendPercentile", playerStats.getSpendPercentile());
        parameter.put("SpendProbability", playerStats.getSpendProbability());
        parameter.put("HighSpenderProbability", playerStats.getHighSpenderProbability());
        parameter.put("TotalSpendNext28Days", playerStats.getTotalSpendNext28Days());

        LogImpl.getInstance().sendPlatformLog(GOOGLE_PLUS, ACCOUNT, parameter);

    }

    /**
     * Keys here are lowercase, unlike the capitalised keys of the failure, profile and buddy
     * events, so receivers see different field names per event.
     */
    public static void sendNewVersion(String channelName, String version, String gameCode) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("kitName", channelName);
        parameter.put("version", version);
        parameter.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, ACCOUNT, parameter);
    }

    /**
     * Sent with codes ACCOUNT and 444; the failure count and id are passed through unchanged.
     */
    public static void sendGooglePlusSignInFailLog(int failCnt, String userID) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        parameter.put("FailureCount", failCnt);
        parameter.put("GoogleGamesID", userID);

        LogImpl.getInstance().sendPlatformLog(ACCOUNT, 444, parameter);
    }

    public static void getMyProfile(String channelCode) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        parameter.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 7, parameter);
    }

    /**
     * Both counts are sent as given under codes COMMUNITY and 1, alongside the game and channel
     * codes.
     */
    public static void getBuddyList(int playedBuddyCnt, int unPlayedBuddyCnt, String channelCode) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("PlayBuddy_CNT", playedBuddyCnt);
        parameter.put("UnplayBuddy_CNT", unPlayedBuddyCnt);
        parameter.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
        parameter.put("ChannelCode", channelCode);

        LogImpl.getInstance().sendPlatformLog(COMMUNITY, 1, parameter);
    }
}
