// Stand-in for the Samsung Friends SDK's connection to the device's accessory agent (b.t). There is no accessory
// hardware here: a test attaches accessories with attach(cpServiceId, accessoryId); connected managers are told of
// each one through their carrier (a_2), and each attached accessory answers a token request with a token made from
// its ids.
package com.samsung.android.sdk.friends.b;

import android.content.Context;
import android.os.IBinder;

import com.samsung.android.sdk.friends.a_2;
import com.samsung.android.sdk.friends.fsh.FshAccessory;
import com.samsung.android.sdk.friends.fsh.FshResponseToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class t {
    private static final Map<String, FshAccessory> attached = new LinkedHashMap<>();
    private static final List<t> connections = new ArrayList<>();

    private final a_2<FshAccessory> callback;

    public t(Context context, a_2<FshAccessory> callback, IBinder agentCallback) {
        this.callback = callback;
    }

    /** Attaches an accessory to the device. */
    public static synchronized void attach(String cpServiceId, String accessoryId) {
        attached.put(accessoryId, new FshAccessory(cpServiceId, accessoryId));
        for (t connection : new ArrayList<>(connections)) {
            connection.callback.c.accept(new FshAccessory(cpServiceId, accessoryId));
        }
    }

    public static synchronized boolean isAttached(String accessoryId) {
        return attached.containsKey(accessoryId);
    }

    /** The token the device gives an attached accessory, valid for an hour. */
    public static FshResponseToken token(FshAccessory accessory) {
        String token = UUID.nameUUIDFromBytes((accessory.getCpServiceId() + "/" + accessory.getAccessoryId())
                .getBytes(StandardCharsets.UTF_8)).toString();
        return new FshResponseToken(accessory.getAccessoryId(), 1, token, System.currentTimeMillis() + 3600000L);
    }

    /** Connects to the agent and returns the accessories attached now. */
    List<FshAccessory> connect() {
        synchronized (t.class) {
            connections.add(this);
            return new ArrayList<>(attached.values());
        }
    }

    void disconnect() {
        synchronized (t.class) {
            connections.remove(this);
        }
    }
}
