// Stand-in for Google Play Games' Players (com.google.android.gms.games): the signed-in player and the
// players they recently played with. The signed-in player is the one the stand-in GoogleApiClient
// connected; the recently played-with players are what a test hands in (setRecentlyPlayedWith).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Players {
    public static class LoadPlayersResult {
        private final PlayerBuffer players;

        LoadPlayersResult(PlayerBuffer players) {
            this.players = players;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public PlayerBuffer getPlayers() {
            return players;
        }
    }

    private static List<Player> recentlyPlayedWith = new ArrayList<>();

    Players() {
    }

    public static synchronized void setRecentlyPlayedWith(List<Player> players) {
        recentlyPlayedWith = new ArrayList<>(players);
    }

    public String getCurrentPlayerId(GoogleApiClient apiClient) {
        return apiClient.getPlayerId();
    }

    public Player getCurrentPlayer(GoogleApiClient apiClient) {
        String playerId = apiClient.getPlayerId();
        return new Player(playerId, "Player " + playerId, null);
    }

    /** Gives the first page of recently played-with players: the first pageSize of them. */
    public PendingResult<LoadPlayersResult> loadRecentlyPlayedWithPlayers(GoogleApiClient apiClient, int pageSize,
                                                                          boolean forceReload) {
        apiClient.getPlayerId();
        synchronized (Players.class) {
            return new PendingResult<>(new LoadPlayersResult(new PlayerBuffer(new ArrayList<>(
                    recentlyPlayedWith.subList(0, Math.min(pageSize, recentlyPlayedWith.size()))))));
        }
    }
}
