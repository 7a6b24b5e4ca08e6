/*
 * Wraps the game's listener for the notice view. Each of the four events is logged twice: once as
 * a debug line under UiView.TAG, and once as an API callback labelled with showNoticeView. It is
 * then forwarded unchanged to the wrapped listener on the activity's UI thread. The four methods
 * share only the two final fields, which are set once in the constructor. Events are neither
 * filtered nor reordered here, so the game receives whatever sequence the caller produces.
 */
package net.zalvovan;

import android.app.Activity;

class NoticeListener implements UiView.ShowViewListener {

    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * The listener may be null. The activity is only dereferenced when a listener exists.
     */
    NoticeListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // Logging happens first and on the calling thread, so it appears even when nothing is
        // delivered.
        Log.d(UiView.TAG, "showNoticeView_callback " + "onOpened");
        Log.APICallback("void UiView.showNoticeView()", "onOpened");

        // A null listener turns every callback into logging only.
        if (listener != null) {
            // runOnUiThread makes sure the listener always runs on the UI thread. From a
            // background thread the call is queued, so it runs after this method returns.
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
        // Same order as onOpened: log first, then dispatch. The second APICallback argument is
        // what tells this event apart in the API log.
        Log.d(UiView.TAG, "showNoticeView_callback " + "onClosed");
        Log.APICallback("void UiView.showNoticeView()", "onClosed");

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
        // Forwarded like the other events. No reward data travels with it.
        Log.d(UiView.TAG, "showNoticeView_callback " + "onRewarded");
        Log.APICallback("void UiView.showNoticeView()", "onRewarded");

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
        Log.d(UiView.TAG, "showNoticeView_callback " + "onFailed");
        Log.APICallback("void UiView.showNoticeView()", "onFailed");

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
