// Stand-in for Google Play Games' PlayGames (com.google.android.gms.games): the clients of Play Games,
// to which this device's games player (GamesStandIn) is signed in.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity, null);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(activity);
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(activity);
    }
}
