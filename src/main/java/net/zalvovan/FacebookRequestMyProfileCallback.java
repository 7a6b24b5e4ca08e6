/*
 * Wraps a caller's RequestMyProfileListener for FacebookImpl.requestMyProfile. onReceived logs the
 * Result and profile, which fills the profile's URL caches through its toString. If a listener was
 * given, it then delivers both values on the stored activity's UI thread.
 */
package net.zalvovan;

import android.app.Activity;

class FacebookRequestMyProfileCallback implements Facebook.RequestMyProfileListener {
    private final Facebook.RequestMyProfileListener listener;
    private final Activity activity;
    
    FacebookRequestMyProfileCallback(Facebook.RequestMyProfileListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final Facebook.FacebookProfile profile) {
        String log = result + "\nprofile : " + profile;
        Log.d("Facebook", "requestMyProfile_callback " + log);
        Log.APICallback("void Facebook.requestMyProfile()", log);
        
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
