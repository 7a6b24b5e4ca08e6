/*
 * Loads the newer sign-in channel singletons by reflection when the session is created, keeps
 * those whose configuration checks out in a map keyed by name, and passes every activity event on
 * to them. A preferences file records which names the app connected by name. getChannel answers
 * only when a name is both registered and marked there, and that answer decides whether a session
 * call goes to the newer channel. requestPlayerInfoByChannelID hands the player lookup back to the
 * session.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvovan.Channel;
import net.zalvovan.Session;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

/**
 * The sign-in channels of the newer generation (plugin.IChannel), by name. The session keeps it
 * among its plug-ins: when the session is created, each channel class the app has is registered
 * under its name if its configuration is complete, and initialized; the activity's events reach
 * every registered channel. Both generations have a Kakao and a Google channel: the one the app
 * connects by name (the newer API) is the newer generation's, and from then on, on later starts
 * too, the session's calls for that channel (connect, auto sign-in, disconnect, setting the
 * channel on the player) go to it; a channel connected through the Channel constant stays the
 * session's own.
 */
public class ChannelManager implements IRequest {

    private static final String TAG = ChannelManager.class.getName();

    /** The names the app connected by name, kept across starts. */
    private static final String SETTING_FILENAME = "ZalvovanS.ChannelManager";

    /**
     * Only these classes are tried; one the app does not contain is skipped without a log line.
     */
    private static final String[] CHANNEL_CLASSES = {
            "com.zalvovan.googleplus.GooglePlusImpl",
            "com.zalvovan.kakao.KakaoImplVer2"
    };

    /**
     * A concurrent map: iterating values while a channel is added or removed does not throw
     * ConcurrentModificationException.
     */
    private final Map<String, IChannel> channels = new ConcurrentHashMap<String, IChannel>();

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }

    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    private ChannelManager() {
    }

    /**
     * The registered channel of that name (a net.zalvovan.Channel constant's name) when the app
     * connects that channel by name, else null.
     */
    public IChannel getChannel(String name) {
        IChannel channel = (name == null) ? null : channels.get(name);
        // Both conditions are needed. A registered channel that was never connected by name
        // returns null, and because the flag persists, a channel keeps answering on later starts
        // after one connectByName.
        if (channel == null || getPreferences().getBoolean(name, false) == false) {
            return null;
        }
        return channel;
    }

    /**
     * The app connects the channel of that name by name: a registered channel of that name serves
     * it from now on.
     */
    public void connectByName(String name) {
        // Unregistered names are ignored, so the flag is set only for a channel that can serve it.
        if (name != null && channels.containsKey(name)) {
            // commit writes synchronously, so the flag is stored before connectByName returns.
            getPreferences().edit().putBoolean(name, true).commit();
        }
    }

    private SharedPreferences getPreferences() {
        return ActivityManager.getInstance().getApplicationContext().getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Looks the channel user up on the auth server and sets the channel on the player as the
     * session does for its own channels; the listener gets the result and the connect options.
     */
    public void requestPlayerInfoByChannelID(String name, String channelID, Session.ConnectToChannelListener listener) {
        // valueOf turns name into a Channel constant, so name must be one of the constant names.
        SessionImpl.getInstance().requestPlayerInfoByChannelID(Channel.valueOf(name), channelID, listener);
    }

    @Override
    public void onCreatedSession() {
        // Every known class is tried again on each session creation, so a channel can join or
        // leave the map when the session is created again.
        for (String className : CHANNEL_CLASSES) {
            if (Utils.containsClass(className) == false) {
                continue;
            }
            try {
                // Each channel class must offer a public static no-argument getInstance; invoke
                // with a null target calls it as a static method.
                IChannel channel = (IChannel) Class.forName(className).getMethod("getInstance").invoke(null);
                if (channel.checkConfiguration()) {
                    channel.print();
                    channel.initialize();
                    channels.put(channel.getName(), channel);
                    Log.v(TAG, "channel registered : " + channel.getName());
                } else {
                    // Removing on a failed check drops a channel that an earlier session creation
                    // registered.
                    channels.remove(channel.getName());
                    Log.w(TAG, "channel configuration is not complete : " + channel.getName());
                }
            } catch (Exception e) {
                // A failure to load, check or initialize one class is logged and skipped, so the
                // other channels still register.
                Log.w(TAG, "channel not loaded : " + className + " " + e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Events reach every registered channel, whether or not it was connected by name.
        for (IChannel channel : channels.values()) {
            channel.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IChannel channel : channels.values()) {
            channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        for (IChannel channel : channels.values()) {
            channel.onResume();
        }
    }

    @Override
    public void onPause() {
        for (IChannel channel : channels.values()) {
            channel.onPause();
        }
    }

    @Override
    public void onStop() {
        for (IChannel channel : channels.values()) {
            channel.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (IChannel channel : channels.values()) {
            channel.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (IChannel channel : channels.values()) {
            channel.onConfigurationChanged(newConfig);
        }
    }
}
