/*
 * Wraps a caller's Naver profile listener so each result is logged as an API callback and then
 * handed to the caller on the activity's UI thread. Naver.requestMyProfile builds it only when a
 * session activity exists. With a null caller listener the result is only logged.
 */
package net.zalvovan;

import android.app.Activity;

class NaverProfileListener implements Naver.RequestMyProfileListener {

    private final Naver.RequestMyProfileListener listener;
    private final Activity activity;

    NaverProfileListener(Naver.RequestMyProfileListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final Naver.NaverProfile profile) {
        String logString = result +
                "\n" + "profile: " + profile;

        Log.d("Naver", "requestMyProfile_callback " + logString);
        Log.APICallback("void Naver.requestMyProfile()", logString);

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
