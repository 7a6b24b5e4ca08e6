/*
 * Checks that the push flags stored before sign-in follow each setInitialPushAllow call, read back
 * as the pushAllowFlag int in the session's shared preferences. The two calls pass null for
 * different settings, so the two expected values show which settings each call changes.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalvovan.SignedInSession;

import net.zalvovan.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    @Test
    public void initialPushFlagsAreKeptUntilSignInChangingOnlyTheGivenSettings() throws Exception {
        Activity activity = SignedInSession.start();
        // A new player (the session reset, as the COPPA flow does) is not signed in yet.
        Session.getInstance().resetSession();

        TermsOfService.setInitialPushAllow(false, null, true);
        // The -1 default makes a missing key fail the assertion instead of matching.
        assertEquals(1000011, activity.getSharedPreferences("marblePush.ko_Kr.real", 0).getInt("pushAllowFlag", -1));
        TermsOfService.setInitialPushAllow(true, false, null);
        assertEquals(1000101, activity.getSharedPreferences("marblePush.ko_Kr.real", 0).getInt("pushAllowFlag", -1));
    }
}
