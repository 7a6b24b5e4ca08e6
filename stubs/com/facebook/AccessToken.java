// Stand-in for the Facebook SDK 4.x AccessToken (com.facebook): the signed-in user's token. The 4.x and
// 3.x APIs share one login here: the current token is the open 3.x Session's (see Session), and there
// is none while no session is open.
package com.facebook;

public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            return null;
        }
        // A new object on each call, unlike the SDK, which returns the one current token it holds.
        return new AccessToken(session.getAccessToken());
    }

    public String getToken() {
        return token;
    }
}
