/*
 * A lazily created singleton that reads the forum page base URL from the session's constants on
 * each call, so it follows the constants currently held.
 */
package com.zalvovan.forum.Impl;

import net.zalvovan.impl.SessionImpl;

/**
 * The forum's settings: the base URL of its pages (GMC2 forumWebViewUrl).
 */
public class ConfigurationImpl {
    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationImplHolder.instance;
    }

    private ConfigurationImpl() {
    }

    public String getForumWebViewURL() {
        return SessionImpl.getInstance().getUrl("forumWebViewUrl");
    }
}
