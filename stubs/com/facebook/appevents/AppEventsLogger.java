// Stand-in for the Facebook SDK 4.x AppEventsLogger (com.facebook.appevents). No event is sent anywhere:
// each is kept for the app it was logged in (getLoggedEvents), as a Bundle of its parameters with the
// event name under "_eventName"; a purchase is the event "fb_mobile_purchase" with its amount under
// "_valueToSum" and its currency code under "fb_currency", as the SDK logs it.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static Context loggedFor;
    private static final List<Bundle> loggedEvents = new ArrayList<>();

    private final Context context;

    private AppEventsLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        log(eventName, new Bundle());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
        // A null amount or currency throws here; the SDK reports a developer error and logs
        // nothing.
        event.putDouble("_valueToSum", purchaseAmount.doubleValue());
        event.putString("fb_currency", currency.getCurrencyCode());
        log("fb_mobile_purchase", event);
    }

    /** The events logged in this app, oldest first. */
    public static synchronized List<Bundle> getLoggedEvents(Context context) {
        if (loggedFor != context.getApplicationContext()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(loggedEvents);
    }

    private void log(String eventName, Bundle event) {
        event.putString("_eventName", eventName);
        synchronized (AppEventsLogger.class) {
            // Events are kept for one application context at a time; logging from another context
            // drops the earlier ones.
            if (loggedFor != context) {
                loggedFor = context;
                loggedEvents.clear();
            }
            loggedEvents.add(event);
        }
    }
}
