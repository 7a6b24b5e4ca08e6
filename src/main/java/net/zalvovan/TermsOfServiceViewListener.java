/*
 * Wraps the game's listener for the terms-of-service view. Each event writes a debug line and an
 * API callback record, then reaches the game's listener on the UI thread unchanged. The class
 * holds nothing but the listener and the activity, both set at construction. No event depends on
 * an earlier one.
 */
package net.zalvovan;

import android.app.Activity;

class TermsOfServiceViewListener implements UiView.ShowViewListener {

    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * The listener may be null. The activity is only needed for dispatch.
     */
    TermsOfServiceViewListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // The debug tag says TermsOfUse while the API callback label says TermsOfServiceView, so
        // searching logs for this view needs both names.
        Log.d(UiView.TAG, "showTermsOfUseView_callback " + "onOpened");
        Log.APICallback("void UiView.showTermsOfServiceView()", "onOpened");

        // Without a listener the event is only logged.
        if (listener != null) {
            // The listener call is moved to the UI thread. It runs inline if this is already the
            // UI thread.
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
        // Both log lines are written before the post, so in the log they come ahead of anything
        // the game's handler writes.
        Log.d(UiView.TAG, "showTermsOfUseView_callback " + "onClosed");
        Log.APICallback("void UiView.showTermsOfServiceView()", "onClosed");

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
        // The shared ShowViewListener interface includes onRewarded, so this wrapper forwards it
        // unchanged like the rest.
        Log.d(UiView.TAG, "showTermsOfUseView_callback " + "onRewarded");
        Log.APICallback("void UiView.showTermsOfServiceView()", "onRewarded");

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
        // A failure is neither retried nor turned into a close; the game's listener decides what
        // follows.
        Log.d(UiView.TAG, "showTermsOfUseView_callback " + "onFailed");
        Log.APICallback("void UiView.showTermsOfServiceView()", "onFailed");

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
