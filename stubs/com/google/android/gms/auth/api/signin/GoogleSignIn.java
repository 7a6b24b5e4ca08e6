// Stand-in for Google sign-in's GoogleSignIn (com.google.android.gms.auth.api.signin): the sign-in
// clients, the last signed-in account (kept in the app's preferences, as Play services keep it, so the
// next start finds it) and the account a sign-in screen's result data carries (see GoogleSignInClient).
// Each sign-in counts as a session of the games player (GamesStandIn.recordSession).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The real class's hasPermissions and requestPermissions are missing.
 */
public final class GoogleSignIn {
    /** The app the sign-in screen signs in for: the one whose client made the sign-in intent. */
    private static Context applicationContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        applicationContext = activity.getApplicationContext();
        return new GoogleSignInClient(applicationContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        String accountId = preferences.getString("accountId", null);
        if (accountId == null) {
            return null;
        }
        return new GoogleSignInAccount(accountId, new GoogleSignInOptions(
                preferences.getString("serverClientId", null), preferences.getBoolean("requestId", false)));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountId = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID);
        if (accountId == null) {
            return Tasks.forException(new ApiException(
                    new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "The user left the sign-in screen")));
        }
        GoogleSignInOptions options = new GoogleSignInOptions(
                data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID),
                data.getBooleanExtra(GoogleSignInClient.EXTRA_REQUEST_ID, false));
        // Needs getClient to have run earlier in this process, since it sets the context the
        // account is saved in; the real method needs no client first.
        return Tasks.forResult(signedIn(applicationContext, accountId, options));
    }

    static GoogleSignInAccount signedIn(Context context, String accountId, GoogleSignInOptions options) {
        preferences(context).edit().putString("accountId", accountId)
                .putString("serverClientId", options.serverClientId)
                .putBoolean("requestId", options.requestId).commit();
        GamesStandIn.recordSession(context);
        return new GoogleSignInAccount(accountId, options);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("com.google.android.gms.auth.api.signin", Context.MODE_PRIVATE);
    }
}
