/*
 * Gets and sets a channel's connected user id and token by the channel's name, passing straight
 * through to SessionDataManager. The name is turned into a Channel with valueOf, so it must match
 * a constant exactly, case included. Any other name throws IllegalArgumentException, and a null
 * name throws NullPointerException, before the store is reached.
 */
package com.zalvovan.storage;

import android.content.Context;

import net.zalvovan.Channel;
import net.zalvovan.impl.SessionDataManager;

/**
 * The connected user id and token of a channel, by the channel's name. They are the session's own
 * stored channel id and token (SessionDataManager), so the session's requests and checks see the
 * same values. A null or empty value removes the entry.
 */
public class ChannelDataManager {

    public static String getConnectedChannelID(Context context, String name) {
        return SessionDataManager.getChannelID(context, Channel.valueOf(name));
    }

    public static void setConnectedChannelID(Context context, String name, String channelID) {
        SessionDataManager.setChannelID(context, Channel.valueOf(name), channelID);
    }

    public static String getChannelToken(Context context, String name) {
        return SessionDataManager.getChannelToken(context, Channel.valueOf(name));
    }

    public static void setChannelToken(Context context, String name, String token) {
        SessionDataManager.setChannelToken(context, Channel.valueOf(name), token);
    }
}
