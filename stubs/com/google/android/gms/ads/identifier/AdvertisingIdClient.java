// Stand-in for Google Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier): the
// device's advertising id. No Play services are asked: the id is a random UUID made on first use and
// kept in shared preferences, as a device keeps its advertising id; ad tracking is not limited unless a
// test limits it (setLimitAdTrackingEnabled).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private static final String PREFERENCES = "com.google.android.gms.ads.identifier";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Works on the main thread too, where Play services throws IllegalStateException there;
        // none of the declared exceptions is ever thrown here.
        SharedPreferences preferences = preferences(context);
        synchronized (AdvertisingIdClient.class) {
            String id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).commit();
            }
            return new Info(id, preferences.getBoolean("limitAdTracking", false));
        }
    }

    public static void setLimitAdTrackingEnabled(Context context, boolean limitAdTrackingEnabled) {
        preferences(context).edit().putBoolean("limitAdTracking", limitAdTrackingEnabled).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
