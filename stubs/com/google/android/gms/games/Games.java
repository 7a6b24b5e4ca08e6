// Stand-in for Google Play Games' Games (com.google.android.gms.games): the games API of Play services.
// No Google service is called: the server auth code for a client id is made from that client id and
// the signed-in player's id. The clients for a Google account answer from the stand-in games service
// (GamesStandIn) while an account is signed in.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

import java.util.UUID;

public final class Games {
    public static class GetServerAuthCodeResult {
        private final String code;

        GetServerAuthCodeResult(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final Players Players = new Players();

    private Games() {
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient apiClient,
                                                                                String serverClientId) {
        // Built locally and the same for each call; the real call gets a one-time code from
        // Google's servers.
        String code = UUID.nameUUIDFromBytes((serverClientId + ":" + apiClient.getPlayerId()).getBytes()).toString();
        return new PendingResult<>(new GetServerAuthCodeResult(code));
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(context, account);
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        // The context and account are ignored, and the returned client does nothing with its view.
        return new GamesClient();
    }

    public static PlayerStatsClient getPlayerStatsClient(Context context, GoogleSignInAccount account) {
        return new PlayerStatsClient(context);
    }

    static boolean isSignedIn(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }
}
