/*
 * Wraps one Android Context for an extension library's onSignIn. The context is set in the
 * constructor and has no setter.
 */
package net.zalvovan.extension;

import android.content.Context;

/**
 * What an extension library is handed when a player signs in.
 */
public class ExtensionLibraryContext {

    private Context context;

    public ExtensionLibraryContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
