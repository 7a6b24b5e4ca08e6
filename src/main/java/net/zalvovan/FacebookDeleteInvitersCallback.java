/*
 * Wraps a caller's DeleteInvitersListener for FacebookImpl. When the result arrives, onDelete logs
 * it under the Facebook tag and, if a listener was given, re-posts the call to the stored
 * activity's UI thread. The caller's listener therefore never runs on the thread that delivered
 * the answer.
 */
package net.zalvovan;

import android.app.Activity;

class FacebookDeleteInvitersCallback implements Facebook.DeleteInvitersListener {
    private final Facebook.DeleteInvitersListener listener;
    private final Activity activity;
    
    FacebookDeleteInvitersCallback(Facebook.DeleteInvitersListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onDelete(final Result result) {
        String log = result.toString();
        Log.d("Facebook", "deleteInvitersListener_callback " + log);
        Log.APICallback("void Facebook.deleteInviters()", log);
        
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDelete(result);
                }
            });
        }
    }
}
