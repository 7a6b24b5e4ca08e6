/*
 * Sits between the promotion view and the game's ShowViewListener. Every event (opened, closed,
 * rewarded or failed) first produces a debug line tagged showPromotionView_callback and an API
 * callback record for "void UiView.showPromotionView()". It is then passed unchanged to the game's
 * listener through the activity's runOnUiThread. The wrapper keeps no state besides the two
 * references given at construction, and it does not check the order of events.
 */
package net.zalvovan;

import android.app.Activity;

/**
 * 프로모션 화면 이용을 위해 사용하는 객체
 */
class PromotionListener implements UiView.ShowViewListener {

    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * A null listener is accepted. The activity is used only to reach the UI thread.
     */
    PromotionListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // The log lines are written on the caller's thread before dispatch, even when no listener
        // is set.
        Log.d(UiView.TAG, "showPromotionView_callback " + "onOpened");
        Log.APICallback("void UiView.showPromotionView()", "onOpened");

        // Without a listener the event stops here after logging.
        if (listener != null) {
            // The listener is always invoked on the UI thread. When called from another thread,
            // the call is queued, so it may run after this method has returned.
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
        // Closing is forwarded the same way as opening. Nothing here stops later events from
        // arriving after onClosed.
        Log.d(UiView.TAG, "showPromotionView_callback " + "onClosed");
        Log.APICallback("void UiView.showPromotionView()", "onClosed");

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
        // The reward event carries no data, so the game learns only that it fired.
        Log.d(UiView.TAG, "showPromotionView_callback " + "onRewarded");
        Log.APICallback("void UiView.showPromotionView()", "onRewarded");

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
        // Failures get no special log level: the same DEBUG line and INFO API record as the other
        // events.
        Log.d(UiView.TAG, "showPromotionView_callback " + "onFailed");
        Log.APICallback("void UiView.showPromotionView()", "onFailed");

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
