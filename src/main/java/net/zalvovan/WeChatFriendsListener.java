/*
 * Wraps a caller's WeChat friends listener. Each answer is logged with both lists and then handed
 * to the caller on the given activity's UI thread, so the callback may touch views.
 * WeChat.requestFriends creates it only with a non-null activity, and a null caller listener gets
 * the logging alone.
 */
package net.zalvovan;

import android.app.Activity;

import java.util.List;

class WeChatFriendsListener implements WeChat.RequestFriendsListener {

    private final WeChat.RequestFriendsListener listener;
    private final Activity activity;

    WeChatFriendsListener(WeChat.RequestFriendsListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onReceived(final Result result, final List<WeChat.WeChatProfile> appFriend,
                           final List<WeChat.WeChatProfile> allFriend) {
        String logString = result +
                "\n" + "appBuddyList : " + appFriend +
                '\n' + "buddyList : " + allFriend;

        Log.d(WeChat.TAG, "requestMyProfile_callback " + logString);
        Log.APICallback("void WeChat.requestFriends()", logString);

        if (listener != null) {
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // posts it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, appFriend, allFriend);
                }
            });
        }
    }
}
