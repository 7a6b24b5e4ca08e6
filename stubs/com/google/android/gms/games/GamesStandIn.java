// Part of the Google Play Games stand-in (com.google.android.gms.games): what stands in for the games
// service. This device has one Google account and one games player, both made from the games app id
// (manifest meta-data com.google.android.gms.games.APP_ID); the player is named after its id and has an
// icon image named after it. The service's record is kept in the app's preferences: every sign-in is a
// session (the player's stats count them and the days since the one before), the best score submitted
// to each leaderboard, and the unlocked achievements. Stats it has no data for are UNSET_VALUE. Without a
// signed-in account the sign-in and games clients fail with signInRequired().
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class GamesStandIn {
    private GamesStandIn() {
    }

    public static String playerId(Context context) {
        return Long.toString(UUID.nameUUIDFromBytes(("player:" + gamesAppId(context)).getBytes())
                .getMostSignificantBits() & Long.MAX_VALUE);
    }

    public static String accountId(Context context) {
        return Long.toString(UUID.nameUUIDFromBytes(("account:" + gamesAppId(context)).getBytes())
                .getMostSignificantBits() & Long.MAX_VALUE);
    }

    public static synchronized void recordSession(Context context) {
        SharedPreferences preferences = preferences(context);
        preferences.edit().putInt("sessions", preferences.getInt("sessions", 0) + 1)
                .putLong("previousSession", preferences.getLong("lastSession", 0))
                .putLong("lastSession", System.currentTimeMillis()).commit();
    }

    public static ApiException signInRequired() {
        return new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "No account is signed in"));
    }

    static Player currentPlayer(Context context) {
        String playerId = playerId(context);
        return new Player(playerId, "Player " + playerId,
                "content://com.google.android.gms.games.background/images/" + playerId);
    }

    static synchronized PlayerStats playerStats(Context context) {
        SharedPreferences preferences = preferences(context);
        long previous = preferences.getLong("previousSession", 0);
        int days = previous == 0 ? 0
                : (int) TimeUnit.MILLISECONDS.toDays(preferences.getLong("lastSession", 0) - previous);
        return new PlayerStats(preferences.getInt("sessions", 0), days);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
    }

    private static String gamesAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object appId = info.metaData == null ? null : info.metaData.get("com.google.android.gms.games.APP_ID");
            return appId == null ? null : appId.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
