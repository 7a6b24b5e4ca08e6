// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging): the
// app's service that FCM hands its events to, one at a time on a worker thread. An intent with the
// action com.google.firebase.MESSAGING_EVENT is a message from the app's server (its extras are the
// message, see RemoteMessage) and goes to onMessageReceived. No FCM connection exists: a test or a run
// hands the events in.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class FirebaseMessagingService extends IntentService {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only messages are handled; this stub has no onNewToken or onDeletedMessages for FCM's
        // other events.
        if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        }
    }
}
