/*
 * Relays a WeChat profile answer to the caller by logging the result and profile, then calling the
 * caller's listener on the activity's UI thread. WeChat.requestMyProfile constructs it only when
 * SessionImpl has an activity. A null caller listener means logging only.
 */
package net.zalvovan;

import android.app.Activity;

class WeChatProfileListener implements WeChat.RequestMyProfileListener {

    private final WeChat.RequestMyProfileListener listener;
    private final Activity activity;

    WeChatProfileListener(WeChat.RequestMyProfileListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final WeChat.WeChatProfile profile) {
        String logString = result +
                "\n" + "profile : " + profile;

        Log.d(WeChat.TAG, "requestMyProfile_callback " + logString);
        Log.APICallback("void WeChat.requestMyProfile()", logString);

        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, profile);
                }
            });
        }
    }
}
