// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), with the GCM service it
// talks to. No Google server is called: register makes the registration id from the app's package and
// the sender ids and delivers it as the GCM service does, in a REGISTRATION broadcast to the app's
// package (the app's receiver hands it to its GCMBaseIntentService). deliverMessage sends the message a
// test hands in the same way, in a RECEIVE broadcast. checkManifest checks that the app has a receiver
// for both actions.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {
    }

    /** The stand-in GCM service is part of the app, so every device has it. */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
        // Only receivers are looked for; the library also checks the app's C2D_MESSAGE permission
        // and that receivers are guarded by the SEND permission.
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String registrationId = UUID.nameUUIDFromBytes(
                (context.getPackageName() + ":" + TextUtils.join(",", senderIds)).getBytes()).toString();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra("registration_id", registrationId));
    }

    /** A message from the app's server, with the data as extras, delivered as GCM delivers it. */
    public static void deliverMessage(Context context, Bundle data) {
        context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtras(data));
    }

    public static boolean isRegistered(Context context) {
        // The app version is not compared, where the library drops an id saved by an older app
        // version.
        return !TextUtils.isEmpty(preferences(context).getString("registrationId", null));
    }

    /** The stand-in holds no receiver or connection that would need releasing. */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString("registrationId", registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
