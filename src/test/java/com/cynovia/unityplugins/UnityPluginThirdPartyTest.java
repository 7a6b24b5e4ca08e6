/*
 * Checks the Facebook side of the third-party plugin. A deferred app link set before start reaches
 * Unity as OnHandleOpenUrl, and the log and purchase events appear in order in the logger's list.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Bundle;

import com.cynovia.Game;
import com.facebook.AppLinkData;
import com.facebook.appevents.AppEventsLogger;
import com.zalvovan.mherosgb.SRNativeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginThirdPartyTest {

    /** The install's deferred app link is opened at start; app events and purchases are logged to Facebook. */
    @Test
    public void deferredAppLinkAndFacebookAppEvents() throws Exception {
        // Set before Game.start, because the deferred link is taken during launch.
        AppLinkData.setDeferredTargetUri(Uri.parse("mherosgb://com.zalvovan.mherosgb?r=invite&d=friend7"));
        SRNativeActivity activity = Game.start();
        assertEquals("{\"r\":\"invite\",\"d\":\"friend7\"}", message("OnHandleOpenUrl"));

        call("UnityPluginThirdParty.fbLogEvent", "tutorial_done");
        call("UnityPluginThirdParty.fbPurchaseEvent", 0.99f, "USD");
        List<Bundle> events = AppEventsLogger.getLoggedEvents(activity);
        assertEquals("tutorial_done", events.get(0).getString("_eventName"));
        // A purchase is logged as fb_mobile_purchase, with the amount in _valueToSum and the
        // currency in fb_currency.
        assertEquals("fb_mobile_purchase", events.get(1).getString("_eventName"));
        assertEquals(0.99, events.get(1).getDouble("_valueToSum"), 0);
        assertEquals("USD", events.get(1).getString("fb_currency"));
    }
}
