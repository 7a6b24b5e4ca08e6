// Stand-in for Google sign-in's GoogleSignInOptions (com.google.android.gms.auth.api.signin): what a
// sign-in asks for: a server auth code for a server client id, and the account's id.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false);

    public static final class Builder {
        private String serverClientId;
        private boolean requestId;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            requestId = options.requestId;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestId() {
            requestId = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestId);
        }
    }

    final String serverClientId;
    final boolean requestId;

    GoogleSignInOptions(String serverClientId, boolean requestId) {
        this.serverClientId = serverClientId;
        this.requestId = requestId;
    }
}
