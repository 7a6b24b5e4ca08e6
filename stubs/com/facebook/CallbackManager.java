// Stand-in for the Facebook SDK 4.x CallbackManager (com.facebook): hands activity results to the SDK's
// logins. The stand-in's logins start no activity (see Session), so no result is theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's manager returns true when a registered callback
                    // handles the request code.
                    return false;
                }
            };
        }
    }
}
