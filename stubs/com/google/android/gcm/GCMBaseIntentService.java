// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): the app's
// service that the GCM intents are handed to. It keeps the registration id a REGISTRATION intent
// brings (for GCMRegistrar.isRegistered) and calls onRegistered; a RECEIVE intent goes to onMessage.
// GCMRegistrar's registration always succeeds, so onUnregistered and onError are never called.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        // The sender ids are dropped, where the library's service keeps them.
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Unlike the library, no wake lock is taken, and the error and unregistered extras of a
        // REGISTRATION intent are not read.
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
