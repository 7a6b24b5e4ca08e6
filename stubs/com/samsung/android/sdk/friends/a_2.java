// Stand-in for the Samsung Friends SDK's internal listener carrier (a_2, as FsManager names it): it holds the app's
// FsListener, runs the calls to the device and hands the listener what the device reports, on the main thread.
package com.samsung.android.sdk.friends;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class a_2<T> {
    private FsListener<T> listener;
    private final Executor main;
    private final Executor worker;

    /** Takes the accessories the device reports when the manager connects. */
    public Consumer<List<T>> b;
    /** Takes an accessory whose state the device reports later. */
    public Consumer<T> c;

    public a_2(FsListener<T> listener, Executor main, Executor worker) {
        this.listener = listener;
        this.main = main;
        this.worker = worker;
    }

    /** Runs a call to the device; false once this carrier is released. */
    public boolean a(Runnable call) {
        if (listener == null)
            return false;
        worker.execute(call);
        return true;
    }

    /** Releases the listener: nothing more reaches it. */
    public void b() {
        listener = null;
    }

    public void initialized(List<T> accessoryList) {
        FsListener<T> target = listener;
        if (target != null)
            main.execute(() -> target.onInitialized(accessoryList));
    }

    public void stateChanged(T accessory, int state) {
        FsListener<T> target = listener;
        if (target != null)
            main.execute(() -> target.onAccessoryStateChanged(accessory, state));
    }
}
