/*
 * A separate, lazily created singleton of the extension map for headers, so log fields and header
 * fields never share entries.
 */
package com.zalvovan.cache;

/**
 * Process-wide extra request headers: the HTTP task sends every entry with each request it builds.
 */
public class NetworkExtensionCache extends ExtensionCache {

    private static class NetworkExtensionCacheHolder {
        static final NetworkExtensionCache instance = new NetworkExtensionCache();
    }

    public static NetworkExtensionCache getInstance() {
        return NetworkExtensionCacheHolder.instance;
    }

    private NetworkExtensionCache() {
    }
}
