/*
 * Wraps a caller's PostStatusUpdateListener for the message form of postStatusUpdate. onPost logs
 * the Result and, if a listener was given, forwards it on the stored activity's UI thread. The
 * extras form uses its own wrapper.
 */
package net.zalvovan;

import android.app.Activity;

class FacebookPostStatusUpdateCallback implements Facebook.PostStatusUpdateListener {
    private final Facebook.PostStatusUpdateListener listener;
    private final Activity activity;
    
    FacebookPostStatusUpdateCallback(Facebook.PostStatusUpdateListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onPost(final Result result) {
        String log = result.toString();
        Log.d("Facebook", "postStatusUpdate_callback " + log);
        Log.APICallback("void Facebook.postStatusUpdate()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPost(result);
                }
            });
        }
    }
}
