/*
 * Checks that the Firebase plugin's calls reach FirebaseAnalytics: one event with a single string
 * parameter and one user property, read back from the analytics instance of the started activity.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;

import com.cynovia.Game;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginFirebaseTest {

    @Test
    public void eventsAndUserProperties() throws Exception {
        SRNativeActivity activity = Game.start();
        // Arguments are the event name, then one parameter's key and value; the value stays a
        // string in the logged bundle.
        call("UnityPluginFirebase.sendLogEvent", "stage_clear", "stage", "12");
        call("UnityPluginFirebase.setUserProperty", "vip_level", "3");

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        Pair<String, Bundle> event = analytics.getLoggedEvents().get(0);
        assertEquals("stage_clear", event.first);
        assertEquals("12", event.second.getString("stage"));
        assertEquals("3", analytics.getUserProperties().get("vip_level"));
    }
}
