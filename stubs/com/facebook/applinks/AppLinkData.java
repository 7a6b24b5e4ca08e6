// Stand-in for the Facebook SDK 4.x AppLinkData (com.facebook.applinks): the deferred deep link of an
// install. It is the 3.x stand-in's link (com.facebook.AppLinkData, which a test sets), answered once,
// on the main thread, or null when there is none.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /**
     * Only the target URI is kept; the SDK's AppLinkData also carries the argument bundle and the
     * ref.
     */
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        com.facebook.AppLinkData.fetchDeferredAppLinkData(context, new com.facebook.AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(com.facebook.AppLinkData appLinkData) {
                completionHandler.onDeferredAppLinkDataFetched(
                        appLinkData == null ? null : new AppLinkData(appLinkData.getTargetUri()));
            }
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    @Override
    public String toString() {
        return "AppLinkData{targetUri=" + targetUri + "}";
    }
}
