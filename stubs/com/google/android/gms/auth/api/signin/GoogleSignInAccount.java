// Stand-in for Google sign-in's GoogleSignInAccount (com.google.android.gms.auth.api.signin): the
// signed-in account. Its id is given only when the sign-in asked for it (requestId); its server auth
// code, only when the sign-in asked for one, is made from the server client id and the account id.
package com.google.android.gms.auth.api.signin;

import java.util.UUID;

public class GoogleSignInAccount {
    final String accountId;
    final GoogleSignInOptions options;

    GoogleSignInAccount(String accountId, GoogleSignInOptions options) {
        this.accountId = accountId;
        this.options = options;
    }

    public String getId() {
        return options.requestId ? accountId : null;
    }

    public String getServerAuthCode() {
        if (options.serverClientId == null) {
            return null;
        }
        // Built locally and the same on every call; Google issues a one-time code from its
        // servers.
        return UUID.nameUUIDFromBytes((options.serverClientId + ":" + accountId).getBytes()).toString();
    }
}
