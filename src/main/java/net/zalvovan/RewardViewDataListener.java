/*
 * Wraps the game's reward-view data listener. A single onReceived call logs the result and the
 * list, then hands both unchanged to the game on the UI thread.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.List;

/**
 * Reward View 정보를 받기 위해 사용하는 객체
 */
class RewardViewDataListener implements UiView.RequestRewardViewDataListener {

    private final UiView.RequestRewardViewDataListener listener;
    private final Activity activity;

    /**
     * The listener may be null. The activity is only used to post the result back.
     */
    RewardViewDataListener(UiView.RequestRewardViewDataListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * The parameters are final so the anonymous Runnable below can capture them.
     */
    @Override
    public void onReceived(final Result result, final List<UiView.RewardViewData> rewardViewDataList) {
        // The string concatenation prints "null" for a null result or list, so logging never
        // throws here.
        String msg = result + "\n" + "rewardViewDataList : " + rewardViewDataList;

        // The labels use the spelling "reqeustRewardViewData", so log searches must match it
        // exactly.
        Log.d(UiView.TAG, "reqeustRewardViewData_callback " + msg);
        Log.APICallback("void UiView.reqeustRewardViewData()", msg);

        // The result and list are passed on unchanged and on the UI thread, and only when a
        // listener exists.
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, rewardViewDataList);
                }
            });
        }
    }
}
