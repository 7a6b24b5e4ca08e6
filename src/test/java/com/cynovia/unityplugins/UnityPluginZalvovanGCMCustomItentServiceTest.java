package com.cynovia.unityplugins;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.zalvovan.SignedInSession;
import com.zalvovan.pushnotification.impl.RemotePushTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanGCMCustomItentServiceTest {
    @Test
    public void theGamesPushServiceKeepsTheAlertOfEachPushItShows() throws Exception {
        SignedInSession.start();

        RemotePushTest.receive("alert", "Raid%20at%209", "deeplink", "mherosgb://raid");

        assertEquals("Raid%20at%209", UnityPluginZalvovanGCMCustomItentService.registrationId);
        assertEquals("Raid at 9", RemotePushTest.notifications().getNotification(1).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
