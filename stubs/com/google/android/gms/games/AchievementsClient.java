// Stand-in for Google Play Games' AchievementsClient (com.google.android.gms.games). The stand-in games
// service (GamesStandIn) keeps the unlocked achievements; the achievements screen's intent carries
// their ids, sorted, as the extra "unlocked".
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class AchievementsClient {
    private final Context context;

    AchievementsClient(Context context) {
        this.context = context;
    }

    public void unlock(String id) {
        synchronized (GamesStandIn.class) {
            SharedPreferences preferences = GamesStandIn.preferences(context);
            Set<String> unlocked = new TreeSet<>(preferences.getStringSet("achievements", new TreeSet<String>()));
            unlocked.add(id);
            preferences.edit().putStringSet("achievements", unlocked).commit();
        }
    }

    public Task<Intent> getAchievementsIntent() {
        Set<String> unlocked = new TreeSet<>(GamesStandIn.preferences(context)
                .getStringSet("achievements", new TreeSet<String>()));
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .putExtra("unlocked", unlocked.toArray(new String[0])));
    }
}
