package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.SignedInSession;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.push.LocalPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {
    private static PushNotificationPayload payload(String message, String deeplink) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("badge", true);
        extras.put("deeplink", deeplink);
        PushNotificationPayload payload = new PushNotificationPayload();
        payload.setMessage(message);
        payload.setExtras(extras);
        return payload;
    }

    @Test
    public void localPushesAreSetByIdShownWithTheirDeepLinkAndCancelled() throws Exception {
        Context context = SignedInSession.start().getApplicationContext();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        assertEquals(11, LocalPushNotification.INSTANCE.setLocalNotification(context, 11, 60, payload("Energy is full", "mherosgb://energy")));
        assertEquals(12, LocalPushNotification.INSTANCE.setLocalNotification(context, 12, 120, payload("Shop refreshed", "mherosgb://shop")));
        assertEquals(13, LocalPushNotification.INSTANCE.setLocalNotification(context, 13, 180, payload("Raid opens", "mherosgb://raid")));
        assertEquals(3, alarms.getScheduledAlarms().size());

        // The first alarm goes off: LocalPushService shows the push, whose tap opens the game with the deep link.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(first);
        Robolectric.buildService(LocalPushService.class, shadowOf(first.operation).getSavedIntent()).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.zalvovan.mherosgb.SRNativeActivity", open.getComponent().getClassName());
        assertEquals("mherosgb://energy", open.getStringExtra("deeplink"));

        assertTrue(LocalPushNotification.INSTANCE.cancelLocalNotification(context, 12));
        assertFalse(LocalPushNotification.INSTANCE.cancelLocalNotification(context, 12));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(13, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("notificationId", 0));
        LocalPushNotification.INSTANCE.cancelAllLocalNotifications(context);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
