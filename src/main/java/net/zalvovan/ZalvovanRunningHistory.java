/*
 * A lazy singleton through a holder class: the instance is built the first time getInstance runs,
 * and class initialisation makes that happen once.
 */
package net.zalvovan;

/**
 * The SDK's payment-gate windows that are open, by activity class name. The exit view asks it how
 * many are open before it ends the process. Nothing in this app opens such a window, so none is
 * ever open.
 */
class ZalvovanRunningHistory {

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
    int getCountPscodeWindow(String classNamePrefix) {
        // Always 0, whatever the prefix, null included.
        return 0;
    }

    boolean isEmpty() {
        return true;
    }
}
