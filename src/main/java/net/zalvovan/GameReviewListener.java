/*
 * Wraps a UiView.ShowViewListener for the game review view. Each event is logged under the review
 * view's name, then forwarded on the UI thread through the activity. With no listener, the event
 * ends at the logs. No state changes between calls, so events can arrive in any order and are
 * passed on as they come.
 */
package net.zalvovan;

import android.app.Activity;

/**
 * 게임 평가 화면 이용을 위해 사용하는 객체
 */
class GameReviewListener implements UiView.ShowViewListener {

    /**
     * Final and checked before dispatch, so the Runnable never finds it null.
     */
    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * A null listener is allowed. The activity is only dereferenced when a listener is present.
     */
    GameReviewListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // Both log calls run first, on the calling thread, even when there is no listener.
        Log.d(UiView.TAG, "showGameReviewView_callback " + "onOpened");
        Log.APICallback("void UiView.showGameReviewView()", "onOpened");

        // Without a listener this event is logged only.
        if (listener != null) {
            // runOnUiThread moves the call onto the UI thread. If this is already the UI thread,
            // it runs immediately; otherwise it is queued and runs after return.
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
        Log.d(UiView.TAG, "showGameReviewView_callback " + "onClosed");
        Log.APICallback("void UiView.showGameReviewView()", "onClosed");

        // A close sent from a background thread is queued, so code after the call cannot assume
        // the listener has run.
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
        Log.d(UiView.TAG, "showGameReviewView_callback " + "onRewarded");
        Log.APICallback("void UiView.showGameReviewView()", "onRewarded");

        // Each event builds a new anonymous Runnable that captures this wrapper; events share
        // nothing beyond the two fields.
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
        Log.d(UiView.TAG, "showGameReviewView_callback " + "onFailed");
        Log.APICallback("void UiView.showGameReviewView()", "onFailed");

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
