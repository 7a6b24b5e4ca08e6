package net.zalvovan;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's payment-gate windows that are open, by activity class name. The exit view asks it how
 * many are open before it ends the process.
 */
class ZalvovanRunningHistory {

    private final List<String> windows = new ArrayList<>();

    private static class ZalvovanRunningHistoryHolder {
        static final ZalvovanRunningHistory instance = new ZalvovanRunningHistory();
    }

    static ZalvovanRunningHistory getInstance() {
        return ZalvovanRunningHistoryHolder.instance;
    }

    private ZalvovanRunningHistory() {
    }

    /**
     * Counts the open windows whose class name starts with the given prefix.
     */
    synchronized int getCountPscodeWindow(String classNamePrefix) {
        int count = 0;
        for (String window : windows) {
            if (window.startsWith(classNamePrefix)) {
                count++;
            }
        }
        return count;
    }

    synchronized boolean isEmpty() {
        return windows.isEmpty();
    }
}
