/*
 * A single no-argument callback, receivedBroadcast, for the billing package.
 */
package net.zalvovan.m.billing.raven.listener;

public interface OnIabBroadcastListener {
    void receivedBroadcast();
}
