// Stand-in for the SDK maker's back end: the Google gateway of the newer SDK generation (gatewayUrl + /google/mapping:
// a player's Google account mapped to its Play Games player) and the auth gateway the newer channels set a channel
// through (gatewayUrlAuth, which is the auth server: AuthEndpoints serves its /channel/set). Part of Backend; state
// in memory.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.result;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

final class GoogleEndpoints {
    /** The constants keys these endpoints add to the GMC2 reply. */
    static final String[] CONSTANTS = {"gatewayUrlAuth"};

    /** Google account id -> the Play Games player id it is mapped to. */
    private static final Map<String, String> gamesPlayers = new HashMap<>();

    private GoogleEndpoints() {
    }

    static void register() {
        Backend.route("/gateway/google/mapping", GoogleEndpoints::mapping);
    }

    static synchronized void reset() {
        gamesPlayers.clear();
    }

    /**
     * POST gameCode, playerId, gameToken, plusScopeKey (the Google account id), gameScopeKey (its Play Games player
     * id): maps the account to the games player for the signed-in player. An account stays mapped to the first games
     * player it was mapped to.
     */
    private static synchronized Reply mapping(Call call) {
        if (!AuthEndpoints.isSignedIn(call.param("gameToken"), call.param("playerId"))) {
            return result(401, "gameToken is not valid for this playerId", null);
        }
        String account = call.param("plusScopeKey");
        String gamesPlayer = call.param("gameScopeKey");
        if (account.isEmpty() || gamesPlayer.isEmpty()) {
            return result(400, "plusScopeKey and gameScopeKey are required", null);
        }
        String mapped = gamesPlayers.get(account);
        if (mapped != null && !mapped.equals(gamesPlayer)) {
            return result(409, "Google account " + account + " is mapped to another games player", null);
        }
        gamesPlayers.put(account, gamesPlayer);
        return result(200, "OK", obj("plusScopeKey", account, "gameScopeKey", gamesPlayer,
            "playerId", call.param("playerId")));
    }
}
