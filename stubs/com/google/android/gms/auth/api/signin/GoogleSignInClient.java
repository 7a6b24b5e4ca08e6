// Stand-in for Google sign-in's GoogleSignInClient (com.google.android.gms.auth.api.signin). No Google
// service is called. The sign-in intent names the sign-in screen and carries what it signs in: this
// device's one Google account (GamesStandIn.accountId) and the options. The screen answers with that
// same intent as its result data when the user signs in, and with none when the user leaves it (a test
// hands the started intent back as the activity result). A silent sign-in succeeds while an account is
// signed in, else fails with SIGN_IN_REQUIRED; signing out forgets the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.accountId";
    static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.serverClientId";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.auth.api.signin.requestId";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent()
                .setClassName(context, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity")
                .putExtra(EXTRA_ACCOUNT_ID, GamesStandIn.accountId(context))
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_REQUEST_ID, options.requestId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(context);
        if (last == null) {
            return Tasks.forException(GamesStandIn.signInRequired());
        }
        return Tasks.forResult(GoogleSignIn.signedIn(context, last.accountId, options));
    }

    public Task<Void> signOut() {
        GoogleSignIn.preferences(context).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
