// Stand-in for the Facebook SDK 3.x AppLinkData (com.facebook): the deferred deep link of an install.
// No Facebook service is asked: the link is the one a test hands in with setDeferredTargetUri (the link
// the ad click of this install carried). fetchDeferredAppLinkData answers it once, on the main thread,
// or null when there is none, as the SDK answers a deferred link only on the first fetch.
package com.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static synchronized void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final AppLinkData data;
        synchronized (AppLinkData.class) {
            data = deferredTargetUri == null ? null : new AppLinkData(deferredTargetUri);
            deferredTargetUri = null;
        }
        // Posted to the main looper, and the context is ignored; the SDK calls the handler from a
        // background thread instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(data);
            }
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
