/*
 * Wraps the game's listener for the quick menu. Each event is logged as a debug line and an API
 * callback naming showQuickMenuView, then relayed to the game's listener on the UI thread. The two
 * fields are fixed at construction and are the only state. The four methods are independent and
 * can be called in any order.
 */
package net.zalvovan;

import android.app.Activity;

/**
 * 퀵 메뉴 이용을 위해 사용하는 객체
 */
class QuickMenuListener implements UiView.ShowViewListener {

    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * Both arguments are stored without checks. A null listener is allowed, but then the activity
     * is never used.
     */
    QuickMenuListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // Logging runs on the calling thread before anything is posted, so it is written even when
        // no listener is set.
        Log.d(UiView.TAG, "showQuickMenuView_callback " + "onOpened");
        Log.APICallback("void UiView.showQuickMenuView()", "onOpened");

        // With no listener, every event is only logged and then dropped.
        if (listener != null) {
            // Activity.runOnUiThread runs the call at once if already on the UI thread and
            // otherwise posts it, so the listener always runs on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onOpened();
                }
            });
        }
    }

    @Override
    public void onClosed() {
        // A closed event goes out the same way. Because it may be posted, the game can see it
        // after this method has returned.
        Log.d(UiView.TAG, "showQuickMenuView_callback " + "onClosed");
        Log.APICallback("void UiView.showQuickMenuView()", "onClosed");

        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onClosed();
                }
            });
        }
    }

    @Override
    public void onRewarded() {
        // The APICallback label names showQuickMenuView for all four events; only the second
        // argument tells them apart.
        Log.d(UiView.TAG, "showQuickMenuView_callback " + "onRewarded");
        Log.APICallback("void UiView.showQuickMenuView()", "onRewarded");

        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRewarded();
                }
            });
        }
    }

    @Override
    public void onFailed() {
        // A failure is forwarded without any Result, so the game receives no reason for it.
        Log.d(UiView.TAG, "showQuickMenuView_callback " + "onFailed");
        Log.APICallback("void UiView.showQuickMenuView()", "onFailed");

        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed();
                }
            });
        }
    }
}
