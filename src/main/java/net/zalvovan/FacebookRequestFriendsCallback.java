/*
 * Wraps a caller's RequestFriendsListener for FacebookImpl.requestFBFriends. onReceived logs the
 * Result and profile list, each profile printed through its toString, which caches its URLs. If a
 * listener was given, it then hands both values, unchanged, to it on the stored activity's UI
 * thread.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.List;

class FacebookRequestFriendsCallback implements Facebook.RequestFriendsListener {
    private final Facebook.RequestFriendsListener listener;
    private final Activity activity;
    
    FacebookRequestFriendsCallback(Facebook.RequestFriendsListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(
            final Result result,
            final List<Facebook.FacebookProfile> facebookProfileList) {
        String log = result + "\nfacebookProfileList : " + facebookProfileList;
        Log.d("Facebook", "requestFriends_callback " + log);
        Log.APICallback("void Facebook.requestFriends()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, facebookProfileList);
                }
            });
        }
    }
}
