// Stand-in for Google Play Games' LeaderboardsClient (com.google.android.gms.games). The stand-in games
// service (GamesStandIn) keeps the best (highest) score submitted to each leaderboard; the leaderboards
// screen's intent carries them as extras, leaderboard id to score.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class LeaderboardsClient {
    private static final String SCORE = "score.";

    private final Context context;

    LeaderboardsClient(Context context) {
        this.context = context;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (GamesStandIn.class) {
            SharedPreferences preferences = GamesStandIn.preferences(context);
            // Keeps only higher scores, whereas Play Games keeps the best by each leaderboard's
            // order, which may be lowest first.
            if (score > preferences.getLong(SCORE + leaderboardId, Long.MIN_VALUE)) {
                preferences.edit().putLong(SCORE + leaderboardId, score).commit();
            }
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        for (Map.Entry<String, ?> entry : GamesStandIn.preferences(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(SCORE)) {
                intent.putExtra(entry.getKey().substring(SCORE.length()), (Long) entry.getValue());
            }
        }
        return Tasks.forResult(intent);
    }
}
