// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): the connection
// to Play services (games sign-in). No Google service is called and no account picker is shown: connect
// signs in the one player of this device at once (its id is made from the games app id, manifest
// meta-data com.google.android.gms.games.APP_ID; see GamesStandIn) and calls onConnected on the main
// thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesStandIn;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** The stand-in connection never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            // Builds even when no API was added, where the real builder throws.
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private volatile String playerId;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context.getApplicationContext();
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (isConnected()) {
            return;
        }
        // The client counts as connected at once, so isConnected() is true before onConnected
        // runs, unlike the real client, which connects asynchronously.
        playerId = GamesStandIn.playerId(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        playerId = null;
    }

    public boolean isConnected() {
        return playerId != null;
    }

    /** Forgets the signed-in player; the next connect() signs the player in again. */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        // Unlike the real call, this leaves the client disconnected, and no onConnected fires
        // until connect() is called.
        playerId = null;
        return new PendingResult<>(new Status(0));
    }

    /** The signed-in player's id; Play services refuse calls before the client is connected. */
    public String getPlayerId() {
        String id = playerId;
        if (id == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return id;
    }
}
