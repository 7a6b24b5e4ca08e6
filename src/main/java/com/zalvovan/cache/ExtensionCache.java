/*
 * Keeps string pairs in a concurrent map. getAll hands out a copy, so senders see a snapshot that
 * later put or remove calls do not change.
 */
package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A process-wide map of extra fields, read whole by whoever sends them.
 */
public abstract class ExtensionCache {

    /**
     * ConcurrentHashMap rejects null keys and values, so put with either one throws.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(cache);
    }
}
