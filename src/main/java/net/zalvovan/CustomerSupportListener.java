/*
 * Wraps a UiView.ShowViewListener for the customer support view. Every event goes through the same
 * two steps: logging on the caller's thread, then forwarding to the wrapped listener on the UI
 * thread when one exists. The four methods differ only in the event name logged and the listener
 * method called.
 */
package net.zalvovan;

import android.app.Activity;

/**
 * 고객 지원 화면 이용을 위해 사용하는 객체
 */
class CustomerSupportListener implements UiView.ShowViewListener {

    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * The listener may be null. The activity is used only to move calls to the UI thread, so it
     * must be non-null whenever a listener is given.
     */
    CustomerSupportListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // These logs are written on the caller's thread before dispatch and regardless of the
        // listener.
        Log.d(UiView.TAG, "showCustomerSupportView_callback " + "onOpened");
        Log.APICallback("void UiView.showCustomerSupportView()", "onOpened");

        // A null listener means the event is logged and discarded.
        if (listener != null) {
            // The listener is always called on the UI thread. Off the UI thread the call is
            // posted, so it runs later rather than inside this method.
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
        Log.d(UiView.TAG, "showCustomerSupportView_callback " + "onClosed");
        Log.APICallback("void UiView.showCustomerSupportView()", "onClosed");

        // The check and the logs run synchronously; only the listener call may be deferred, so
        // onClosed can return before the listener sees the close.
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
        Log.d(UiView.TAG, "showCustomerSupportView_callback " + "onRewarded");
        Log.APICallback("void UiView.showCustomerSupportView()", "onRewarded");

        // Posted Runnables run in the order they were posted, so a reward sent right after open
        // reaches the listener after onOpened.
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
        Log.d(UiView.TAG, "showCustomerSupportView_callback " + "onFailed");
        Log.APICallback("void UiView.showCustomerSupportView()", "onFailed");

        // Failure is forwarded like any other event; this class neither inspects nor alters it.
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
