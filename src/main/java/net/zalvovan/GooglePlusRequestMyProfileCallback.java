/*
 * Wraps a caller's GooglePlus.RequestMyProfileListener for GooglePlusImpl.requestMyProfile.
 * onReceived logs the Result and the profile, labelled "profile", under the GooglePlus tag. If a
 * listener was given, it then delivers both on the stored activity's UI thread rather than on the
 * answering thread.
 */
package net.zalvovan;

import android.app.Activity;

class GooglePlusRequestMyProfileCallback implements GooglePlus.RequestMyProfileListener {
    private final GooglePlus.RequestMyProfileListener listener;
    private final Activity activity;
    
    GooglePlusRequestMyProfileCallback(GooglePlus.RequestMyProfileListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final GooglePlus.GooglePlusProfile googlePlusProfile) {
        String log = result + "\nprofile : " + googlePlusProfile;
        Log.d("GooglePlus", "requestMyProfile_callback " + log);
        Log.APICallback("void GooglePlus.requestMyProfile()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, googlePlusProfile);
                }
            });
        }
    }
}
