/*
 * Wraps a caller's InviteFriendsListener for FacebookImpl. onInvite logs the Result together with
 * the invited Facebook ids, then, if a listener was given, hands the same Result and list to it on
 * the stored activity's UI thread. The list is passed on as received, with no copy or null check.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.List;

class FacebookInviteFriendsCallback implements Facebook.InviteFriendsListener {
    private final Facebook.InviteFriendsListener listener;
    private final Activity activity;
    
    FacebookInviteFriendsCallback(Facebook.InviteFriendsListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onInvite(
            final Result result,
            final List<String> facebookIDList) {
        String log = result + "\nfacebookIDList : " + facebookIDList;
        Log.d("Facebook", "inviteFriends_callback " + log);
        Log.APICallback("void Facebook.inviteFriends()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInvite(result, facebookIDList);
                }
            });
        }
    }
}
