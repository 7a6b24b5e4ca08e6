/*
 * Wraps a caller's RequestInvitersListener for FacebookImpl.requestInviters. onReceived logs the
 * Result and inviter profiles; printing them fills each profile's URL caches. It then passes the
 * same list, uncopied, to the listener on the stored activity's UI thread, skipping delivery when
 * no listener was given.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.List;

class FacebookRequestInvitersCallback implements Facebook.RequestInvitersListener {
    private final Facebook.RequestInvitersListener listener;
    private final Activity activity;
    
    FacebookRequestInvitersCallback(Facebook.RequestInvitersListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(
            final Result result,
            final List<Facebook.FacebookProfile> inviterFacebookProfileList) {
        String log = result + "\ninviterFacebookProfileList : " + inviterFacebookProfileList;
        Log.d("Facebook", "requestInviters_callback " + log);
        Log.APICallback("void Facebook.requestInviters()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, inviterFacebookProfileList);
                }
            });
        }
    }
}
