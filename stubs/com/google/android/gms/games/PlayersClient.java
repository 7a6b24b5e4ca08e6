// Stand-in for Google Play Games' PlayersClient (com.google.android.gms.games): the signed-in player,
// this device's games player (GamesStandIn). A client made for a Google account (Games) fails with
// SIGN_IN_REQUIRED once no account is signed in; one made by PlayGames is signed in to Play Games.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account != null && !Games.isSignedIn(context)) {
            return Tasks.forException(GamesStandIn.signInRequired());
        }
        return Tasks.forResult(GamesStandIn.currentPlayer(context));
    }
}
