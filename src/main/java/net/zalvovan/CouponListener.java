/*
 * Wraps a UiView.ShowViewListener for the coupon view. Each of the four events is first logged
 * twice on the caller's thread, then handed to the wrapped listener on the UI thread through the
 * activity, or dropped when no listener was given. The wrapper keeps no state beyond its two
 * fields.
 */
package net.zalvovan;

import android.app.Activity;

/**
 * 쿠폰 화면 이용을 위해 사용하는 객체
 */
class CouponListener implements UiView.ShowViewListener {

    /**
     * Final, so the null check made on the caller's thread still holds when the posted Runnable
     * runs.
     */
    private final UiView.ShowViewListener listener;
    private final Activity activity;

    /**
     * The listener may be null. In that case the activity is never dereferenced.
     */
    CouponListener(UiView.ShowViewListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onOpened() {
        // Logging happens on the calling thread, first and unconditionally.
        Log.d(UiView.TAG, "showCouponView_callback " + "onOpened");
        Log.APICallback("void UiView.showCouponView()", "onOpened");

        // With no listener the callback is only logged.
        if (listener != null) {
            // Dispatching through runOnUiThread keeps the listener on the UI thread. From a
            // background thread the call is deferred until the UI thread handles it.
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
        Log.d(UiView.TAG, "showCouponView_callback " + "onClosed");
        Log.APICallback("void UiView.showCouponView()", "onClosed");

        // Events sent from one background thread are posted in order, so the listener sees them in
        // the order they happened.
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
        Log.d(UiView.TAG, "showCouponView_callback " + "onRewarded");
        Log.APICallback("void UiView.showCouponView()", "onRewarded");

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
        Log.d(UiView.TAG, "showCouponView_callback " + "onFailed");
        Log.APICallback("void UiView.showCouponView()", "onFailed");

        // A failure gets no extra handling: it is logged and forwarded like the other events.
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
