/*
 * Wraps a caller's GooglePlus.RequestFriendsListener for GooglePlusImpl.requestFriends. onReceived
 * logs the Result and both lists, the app friends and the wider friend list, under the GooglePlus
 * tag. If a listener was given, it then hands all three values, unchanged, to it on the stored
 * activity's UI thread.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.List;

class GooglePlusRequestFriendsCallback implements GooglePlus.RequestFriendsListener {
    private final GooglePlus.RequestFriendsListener listener;
    private final Activity activity;
    
    GooglePlusRequestFriendsCallback(GooglePlus.RequestFriendsListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(
    		final Result result,
    		final List<GooglePlus.GooglePlusProfile> appBuddyList,
    		final List<GooglePlus.GooglePlusProfile> buddyList) {	
        String log = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
        Log.d("GooglePlus", "requestFriends_callback " + log);
        Log.APICallback("void GooglePlus.requestFriends()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, appBuddyList, buddyList);
                }
            });
        }
    }
}
