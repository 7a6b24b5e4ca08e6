/*
 * Keeps a listener fixed at construction and, on each onReceive call, notifies it; with no
 * listener the call does nothing.
 */
package net.zalvovan.m.billing.raven.internal;

import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;

/**
 * Forwards in-app billing broadcasts to an optional listener.
 */
public class IabBroadcastReceiver {
    private final OnIabBroadcastListener mListener;

    public IabBroadcastReceiver() {
        mListener = null;
    }

    public IabBroadcastReceiver(final OnIabBroadcastListener listener) {
        mListener = listener;
    }

    public void onReceive() {
        // Null when built with the no-argument constructor or given null, so skip notifying.
        if (mListener != null)
            mListener.receivedBroadcast();
    }
}
