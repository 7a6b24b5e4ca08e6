// Stand-in for Google Play Games' GamesClient (com.google.android.gms.games): the games popups' host
// view. The stand-in games service shows no popups, so the view is only accepted.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View gamesContentView) {
        return Tasks.forResult(null);
    }
}
