/*
 * Wraps a caller's PostStatusUpdateListener for the extras form of postStatusUpdate. Its body
 * matches FacebookPostStatusUpdateCallback, including the log names, so log output does not show
 * which form answered; delivery goes to the stored activity's UI thread.
 */
package net.zalvovan;

import android.app.Activity;

class FacebookPostStatusUpdateWithExtrasCallback implements Facebook.PostStatusUpdateListener {
    private final Facebook.PostStatusUpdateListener listener;
    private final Activity activity;
    
    FacebookPostStatusUpdateWithExtrasCallback(Facebook.PostStatusUpdateListener listener, Activity activity) {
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
