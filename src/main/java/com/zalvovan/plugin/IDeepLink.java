/*
 * Implemented by a plug-in; onDeepLink takes the link as a Uri.
 */
package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that handles the deep links the app receives (Session.onNewIntent).
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
