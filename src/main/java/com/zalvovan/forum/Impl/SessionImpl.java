/*
 * A singleton front for the SDK session. getCookie needs the fully qualified name because this
 * class's own name hides the SDK's SessionImpl.
 */
package com.zalvovan.forum.Impl;

import java.util.Map;

/**
 * The session as the forum's pages see it: the cookies they get, which are the SDK's common
 * cookies (the device info and the game token).
 */
public class SessionImpl {
    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    private SessionImpl() {
    }

    public Map<String, String> getCookie() {
        return net.zalvovan.impl.SessionImpl.getInstance().getCommonCookies();
    }
}
