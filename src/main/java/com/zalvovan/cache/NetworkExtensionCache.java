package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide extra request headers: the HTTP task sends every entry with each request it builds.
 */
public class NetworkExtensionCache {

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    private static class NetworkExtensionCacheHolder {
        static final NetworkExtensionCache instance = new NetworkExtensionCache();
    }

    public static NetworkExtensionCache getInstance() {
        return NetworkExtensionCacheHolder.instance;
    }

    private NetworkExtensionCache() {
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(cache);
    }
}
