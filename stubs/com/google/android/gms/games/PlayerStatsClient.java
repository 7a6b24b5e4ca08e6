// Stand-in for Google Play Games' PlayerStatsClient (com.google.android.gms.games): the signed-in
// player's stats, from the stand-in games service's record (GamesStandIn); SIGN_IN_REQUIRED once no
// account is signed in.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayerStatsClient {
    private final Context context;

    PlayerStatsClient(Context context) {
        this.context = context;
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        // forceReload is ignored: every call reads the stored record afresh, where Play Games may
        // answer from its cache.
        if (!Games.isSignedIn(context)) {
            return Tasks.forException(GamesStandIn.signInRequired());
        }
        return Tasks.forResult(new AnnotatedData<>(GamesStandIn.playerStats(context)));
    }
}
