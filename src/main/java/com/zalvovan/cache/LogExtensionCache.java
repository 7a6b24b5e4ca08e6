/*
 * Makes the shared extension map a single, lazily created instance for log fields; the private
 * constructor keeps it the only one.
 */
package com.zalvovan.cache;

/**
 * Process-wide extra log fields: every log entry carries every entry.
 */
public class LogExtensionCache extends ExtensionCache {

    private static class LogExtensionCacheHolder {
        static final LogExtensionCache instance = new LogExtensionCache();
    }

    public static LogExtensionCache getInstance() {
        return LogExtensionCacheHolder.instance;
    }

    private LogExtensionCache() {
    }
}
