/*
 * Wraps the game's listener for the reward view. Each of the four events is logged as a debug line
 * and an API callback naming showRewardView, then forwarded unchanged to the game on the
 * activity's UI thread. Only the two fields given to the constructor are kept. The wrapper passes
 * events through in whatever order they come.
 */
package net.zalvovan;

import android.app.Activity;

class RewardViewListener implements UiView.ShowViewListener {

    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * The activity is only touched when the listener is non-null, so a null activity is tolerated
     * only together with a null listener.
     */
    RewardViewListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // Each event is logged on the caller's thread before it is handed over, whatever the
        // listener is.
        Log.d(UiView.TAG, "showRewardView_callback " + "onOpened");
        Log.APICallback("void UiView.showRewardView()", "onOpened");

        // A null listener makes this a log-only sink.
        if (listener != null) {
            // The listener is always called on the UI thread, even if the event arrives on a
            // worker thread.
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
        // Closing is handled exactly like opening. Events posted from one background thread run in
        // the order they were posted.
        Log.d(UiView.TAG, "showRewardView_callback " + "onClosed");
        Log.APICallback("void UiView.showRewardView()", "onClosed");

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
        // The event carries no reward details; the listener learns only that it fired.
        Log.d(UiView.TAG, "showRewardView_callback " + "onRewarded");
        Log.APICallback("void UiView.showRewardView()", "onRewarded");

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
        // The failure is passed on without a reason; only the log lines mark it.
        Log.d(UiView.TAG, "showRewardView_callback " + "onFailed");
        Log.APICallback("void UiView.showRewardView()", "onFailed");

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
