/*
 * Wraps a caller's PostPhotoListener for FacebookImpl. onPost logs the Result under the Facebook
 * tag and, if a listener was given, re-posts the call to the stored activity's UI thread. The
 * answer may arrive on any thread before being handed over.
 */
package net.zalvovan;

import android.app.Activity;

class FacebookPostPhotoCallback implements Facebook.PostPhotoListener {
    private final Facebook.PostPhotoListener listener;
    private final Activity activity;
    
    FacebookPostPhotoCallback(Facebook.PostPhotoListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onPost(final Result result) {
        String log = result.toString();
        Log.d("Facebook", "postPhoto_callback " + log);
        Log.APICallback("void Facebook.postPhoto()", log);
        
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
