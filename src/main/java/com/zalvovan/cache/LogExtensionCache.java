package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide extra log fields: every log entry carries every entry.
 */
public class LogExtensionCache {

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    private static class LogExtensionCacheHolder {
        static final LogExtensionCache instance = new LogExtensionCache();
    }

    public static LogExtensionCache getInstance() {
        return LogExtensionCacheHolder.instance;
    }

    private LogExtensionCache() {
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
