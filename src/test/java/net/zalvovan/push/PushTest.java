/*
 * Drives the push code end to end under Robolectric, starting each test from a signed-in session
 * whose setup has already run the GCM registration service and waited until the device's push info
 * was posted to the server. Remote messages go in through GCMRegistrar.deliverMessage. The main
 * looper is then idled and whatever service was started is run by hand, because Robolectric runs
 * no started service by itself. Answers arrive on other threads, so await polls for a value while
 * idling the main looper, for up to ten seconds. The tests then read the shadow notification,
 * alarm, power and window managers and the recorded backend calls to see what the push code did.
 * PushImpl.getInstance() is one shared object, so setup clears its registration id and the
 * quiet-hours test resets its hours in a finally block.
 */
package net.zalvovan.push;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zalvovan.SignedInSession;
import com.zalvovan.mherosgb.SRNativeActivity;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Push;
import net.zalvovan.Push.AllowPushNotification;
import net.zalvovan.Session;
import net.zalvovan.SessionRule;
import net.zalvovan.backend.Backend;
import net.zalvovan.backend.PushEndpoints;
import net.zalvovan.push.impl.PushImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The push jobs from the program's start: a signed-in session with usePush on (its default). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set afresh by startSignedInWithPush before each test; app is the activity's application, and
     * the shadows below are read from its system services.
     */
    private Activity activity;
    private Application app;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void startSignedInWithPush() throws Exception {
        PushImpl.getInstance().setRegistrationId(null); // a new process has none
        activity = SignedInSession.start();
        app = activity.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The GCM stand-in answered the registration with a broadcast that the receiver turned into this service start.
        Intent registration = nextService(GCMIntentService.class);
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        run(GCMIntentService.class, registration);
        // devicePost gives null until that POST is recorded, so await keeps idling until the
        // registration has reached the server, or fails after ten seconds; every test therefore
        // starts with it done.
        await(() -> devicePost());
    }

    @Test
    public void sessionStartRegistersForPushAndSendsTheDevicesPushInfo() throws Exception {
        String registrationId = PushImpl.getInstance().getRegistrationId();
        assertNotNull(registrationId);
        String body = devicePost().body;
        // The body is passed as the assertion message, so a failure prints the whole JSON; the
        // checks match exact key and value text, so a serializer that writes spaces after colons
        // would fail them.
        assertTrue(body, body.contains("\"pushRegistrationID\":\"" + registrationId + "\""));
        assertTrue(body, body.contains("\"userKey\":\"" + Session.getInstance().getPlayerID() + "\""));
        assertTrue(body, body.contains("\"operateType\":\"U\""));
    }

    @Test
    public void usePushIsKeptOnTheServerForThePlayerAndPerEventIdOnTheDevice() throws Exception {
        // SessionRule.await gives the callback's arguments as an array, and each set is confirmed
        // with assertSuccess before the value is read back, so every get sees the new value.
        assertTrue(getUsePush());
        assertSuccess(SessionRule.await(done -> Push.setUsePushNotification(false, done::call)));
        assertFalse(getUsePush());
        assertSuccess(SessionRule.await(done -> Push.setUsePushNotification(true, done::call)));
        assertTrue(getUsePush());

        // The overload with an id turns push off for event 7 only, so the list holds that one
        // entry.
        assertSuccess(SessionRule.await(done -> Push.setUsePushNotification(false, 7, done::call)));
        List<Push.UsePush> list = (List<Push.UsePush>) SessionRule.await(
                done -> Push.getUsePushNotificationList(done::call))[1];
        assertEquals(1, list.size());
        assertEquals(7, list.get(0).getNotificationID());
        assertFalse(list.get(0).isUse());
        // A local notification for the refused id 7 is answered with -1 rather than a positive id.
        assertEquals(-1, Push.setLocalNotification(60, "Refused", 7, null, null));
    }

    @Test
    public void allowFlagsAndPerWorldFlagsAreKeptOnTheServer() throws Exception {
        assertSuccess(SessionRule.await(done -> Push.setAllowPushNotification(AllowPushNotification.ON,
                AllowPushNotification.OFF, AllowPushNotification.ON, done::call)));
        Object[] flags = SessionRule.await(done -> Push.getAllowPushNotification(done::call));
        assertSuccess(flags);
        // The get answers the three flags at indexes 1 to 3 in the order they were set, which this
        // list comparison checks.
        assertEquals(Arrays.asList(AllowPushNotification.ON, AllowPushNotification.OFF, AllowPushNotification.ON),
                Arrays.asList(flags[1], flags[2], flags[3]));

        // One world with notice off but game and night notice on, so mixing up any two of the
        // three fields would show in the reads below.
        assertSuccess(SessionRule.await(done -> Push.setWorldsAllowPushNotification(Collections.singletonList(
                new Push.WorldAllowPushNotification("asia", AllowPushNotification.OFF, AllowPushNotification.ON,
                        AllowPushNotification.ON)), done::call)));
        List<Push.WorldAllowPushNotification> worlds = (List<Push.WorldAllowPushNotification>) SessionRule.await(
                done -> Push.getWorldsAllowPushNotification(done::call))[1];
        assertEquals(1, worlds.size());
        assertEquals("asia", worlds.get(0).getWorldID());
        assertEquals(AllowPushNotification.OFF, worlds.get(0).getNotice());
        assertEquals(AllowPushNotification.ON, worlds.get(0).getGame());
        assertEquals(AllowPushNotification.ON, worlds.get(0).getNightNotice());
    }

    @Test
    public void sendPushReachesTheOtherPlayers() throws Exception {
        assertSuccess(SessionRule.await(done -> Push.sendPushNotification("Come and help", 9,
                Arrays.asList("PLAYER-B", "PLAYER-C"), done::call)));
        // PushEndpoints keeps the messages per recipient; each of the two players must hold
        // exactly one, with this session's player as the sender.
        for (String player : new String[] {"PLAYER-B", "PLAYER-C"}) {
            List<Map<String, Object>> messages = PushEndpoints.messagesTo(player);
            assertEquals(1, messages.size());
            assertEquals("Come and help", messages.get(0).get("alert"));
            // Compared as a long, since that is the type the recorded message holds for the id.
            assertEquals(9L, messages.get(0).get("notificationID"));
            assertEquals(Session.getInstance().getPlayerID(), messages.get(0).get("sender"));
        }
    }

    @Test
    public void remotePushIsShownAsBigTextOrAsBigPictureWithItsImage() throws Exception {
        // Values are passed as key and value pairs; the alert "Hello%20hero" is shown as "Hello
        // hero", so the text is URL-decoded, and notificationID 11 becomes the notification's id.
        receive("alert", "Hello%20hero", "title", "News", "notificationID", "11");
        Notification text = await(() -> shadowOf(notifications).getNotification(11));
        assertEquals("News", text.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello hero", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // With pushImageFilePath the notification uses the big-picture style, and the image
        // fetched from Backend.baseUrl() must arrive at its full 64 by 32 pixels.
        receive("alert", "Look", "notificationID", "12",
                "pushImageFilePath", Backend.baseUrl() + "/push/images/event_64x32.png");
        Notification picture = await(() -> shadowOf(notifications).getNotification(12));
        Bitmap bitmap = picture.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
    }

    @Test
    public void reservedPushIsScheduledAndShownAtItsTime() throws Exception {
        // A message with reserveType C and a reservedDate is not shown at once: the service stops
        // itself with no notification and leaves an alarm for that instant.
        Service service = receive("alert", "Raid starts", "pushId", "77", "reserveType", "C",
                "reservedDate", "2030-01-02T03:04:05+0000");
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The +0000 offset makes the date UTC, so the trigger time must equal the same moment
        // parsed as an Instant, in milliseconds.
        assertEquals(Instant.parse("2030-01-02T03:04:05Z").toEpochMilli(), alarm.getTriggerAtMs());

        // Firing the alarm and idling the main looper delivers its broadcast, which starts
        // GCMIntentService again; this message had no notificationID, so the notification is
        // looked up under the fixed GCMIntentService.NOTIFICATION_ID.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        run(GCMIntentService.class, nextService(GCMIntentService.class));
        Notification shown = await(() -> shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID));
        assertEquals("Raid starts", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void quietHoursHoldRemotePushesBack() throws Exception {
        PushImpl.getInstance().setIgnoreTime(23, 22); // from 23 o'clock to 22 o'clock the next day: every hour
        try {
            Service service = receive("alert", "At night", "notificationID", "21");
            await(() -> shadowOf(service).isStoppedBySelf());
            assertEquals(0, shadowOf(notifications).size());
            // an hour within one day that is neither this hour nor the next holds back nothing now
            int other = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 13 : 1;
            PushImpl.getInstance().setIgnoreTime(other, other);
            receive("alert", "In the day", "notificationID", "22");
            await(() -> shadowOf(notifications).getNotification(22));
        } finally {
            // Reset in finally so that a failed assertion cannot leave quiet hours on the shared
            // PushImpl for later tests; 0 to 0, like 13 to 13 above, holds nothing back.
            PushImpl.getInstance().setIgnoreTime(0, 0);
        }
        // With the hours reset, the same message that was held back is shown, so only the quiet
        // hours kept the first one back.
        receive("alert", "At night", "notificationID", "21");
        await(() -> shadowOf(notifications).getNotification(21));
    }

    @Test
    public void remotePushIsForwardedToTheServiceTheAppNames() throws Exception {
        // Grants the app's CUSTOM_PUSH_SERVICE permission and, through the package manager's
        // shadow, puts into the app's meta-data the entry that names the service to forward to.
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.CUSTOM_PUSH_SERVICE");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("net.zalvovan.m.push.service", "com.zalvovan.mherosgb.GamePushService");
        receive("alert", "Gift", "notificationID", "31");
        // null skips the class check, because the started service is the class named in the
        // meta-data; the notification is still posted after the forward.
        Intent forwarded = nextService(null);
        assertEquals("com.zalvovan.mherosgb.GamePushService", forwarded.getComponent().getClassName());
        assertEquals("Gift", forwarded.getStringExtra("alert"));
        await(() -> shadowOf(notifications).getNotification(31));
    }

    @Test
    public void popupOverlayWakesTheScreenAndItsRunButtonOpensTheApp() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen off, a message with popupType text starts GCMPopupService with
        // isShowPopup set and takes a wake lock, which is still held until that service runs.
        shadowOf(power).setIsInteractive(false);
        receive("alert", "Boss appeared", "title", "Alarm", "popupType", "text", "notificationID", "41");
        Intent popup = nextService(GCMPopupService.class);
        assertTrue(popup.getBooleanExtra("isShowPopup", false));
        assertTrue(shadowOf(power).getLatestWakeLock().isHeld());

        // Running the popup service adds the overlay window and releases the wake lock, as the
        // check after the title shows.
        Robolectric.buildService(GCMPopupService.class, popup).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWindows = Shadow.extract(windows);
        View overlay = overlay(shadowWindows);
        assertEquals("Alarm", ((TextView) overlay.findViewById(id("nm_push_title"))).getText().toString());
        assertFalse(shadowOf(power).getLatestWakeLock().isHeld());

        // An ACTION_UP touch at time 0 and point 0,0 on the run button removes the overlay and
        // starts SRNativeActivity.
        overlay.findViewById(id("nm_push_run")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(overlay(shadowWindows));
        assertEquals(SRNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheNotificationOpensTheAppOrThePushsUrl() throws Exception {
        receive("alert", "Open me", "notificationID", "51");
        // The content intent starts GCMPopupService rather than the activity; running that service
        // opens SRNativeActivity and removes notification 51.
        await(() -> shadowOf(notifications).getNotification(51)).contentIntent.send();
        Robolectric.buildService(GCMPopupService.class, nextService(GCMPopupService.class)).create().startCommand(0, 1);
        assertEquals(SRNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(51));

        String url = Backend.baseUrl() + "/news";
        // With a url extra, the same tap opens that url with ACTION_VIEW instead of the app.
        receive("alert", "Read", "notificationID", "52", "url", url);
        await(() -> shadowOf(notifications).getNotification(52)).contentIntent.send();
        Robolectric.buildService(GCMPopupService.class, nextService(GCMPopupService.class)).create().startCommand(0, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void localPushIsShownByLocalPushServiceAndDeleteAllClearsIt() throws Exception {
        long now = System.currentTimeMillis();
        // Due in 60 s with id 5 and one extra; a positive answer means it was scheduled, where the
        // refused id in another test gives -1.
        int id = Push.setLocalNotification(60, "Energy is full", 5, null, Collections.singletonMap("stage", "3"));
        assertTrue(id > 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The trigger must be 60000 ms after now, give or take 5000 ms for the time between the
        // two clock reads.
        assertEquals(60000, alarm.getTriggerAtMs() - now, 5000);

        // The fired alarm starts LocalPushService, run here by hand; it shows notification id 5,
        // whose content intent carries the extras map, so stage 3 reaches SRNativeActivity.
        shadowOf(alarms).fireAlarm(alarm);
        Robolectric.buildService(LocalPushService.class, nextService(LocalPushService.class)).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(5);
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SRNativeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("stage"));

        Push.deleteAllNotification();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelLocalPushRemovesOnlyThatOne() throws Exception {
        // Two alarms, 60 and 120 s out; cancelling by the first one's returned id answers true and
        // leaves only the second, which still holds its message extra.
        int first = Push.setLocalNotification(60, "First", 5, null, null);
        Push.setLocalNotification(120, "Second", 6, null, null);
        assertTrue(Push.cancelLocalNotification(first));
        List<ShadowAlarmManager.ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("Second", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("message"));
    }

    /** The push popup among the windows (the activity's window is there too), or null. */
    private View overlay(ShadowWindowManagerImpl windows) {
        for (View view : windows.getViews()) {
            if (view.findViewById(id("nm_push_title")) != null) {
                return view;
            }
        }
        return null;
    }

    /** The layout's ids are looked up by name, as GCMPopupService does. */
    private int id(String name) {
        // getIdentifier answers 0 for a name the package does not define.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private boolean getUsePush() {
        // The flag is at index 1 of the callback's arguments; unboxing throws if it is null.
        return (Boolean) SessionRule.await(done -> Push.getUsePushNotification(done::call))[1];
    }

    /** The POST of the device's push info to the push server, or null. */
    private static Backend.Call devicePost() {
        // The first POST to /push/v3/devices is returned, so any later repeat of it is not looked
        // at.
        for (Backend.Call call : Backend.calls()) {
            if (call.method.equals("POST") && call.path.equals("/push/v3/devices")) {
                return call;
            }
        }
        return null;
    }

    /** GCM delivers a message with these extras; the service the receiver started is run. */
    private Service receive(String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        // Arguments are read in key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException when the last key has no value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        GCMRegistrar.deliverMessage(app, data);
        // Idled so that the broadcast's receiver has run and started GCMIntentService before
        // nextService looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return run(GCMIntentService.class, nextService(GCMIntentService.class));
    }

    /** The next service started (services are started from other threads too). */
    private Intent nextService(Class<?> expected) throws Exception {
        // getNextStartedService removes the intent it returns, so each call uses up one start, and
        // await repeats until one appears.
        Intent intent = await(() -> shadowOf(app).getNextStartedService());
        if (expected != null) {
            assertEquals(expected.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private static <T extends Service> T run(Class<T> service, Intent intent) {
        // Creates the service, then calls onStartCommand with the intent, flags 0 and start id 1,
        // and returns the instance so that tests can read its shadow.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the value is there (answers come from other threads). */
    private static <T> T await(Callable<T> value) throws Exception {
        // Ten seconds from the first try; false counts as not there yet, so awaits on a Boolean
        // such as isStoppedBySelf work as well.
        long end = System.currentTimeMillis() + 10000;
        for (T result = value.call(); ; result = value.call()) {
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // Fails only on a miss after the deadline; otherwise the main looper is idled and the
            // loop sleeps 20 ms before it asks again.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
