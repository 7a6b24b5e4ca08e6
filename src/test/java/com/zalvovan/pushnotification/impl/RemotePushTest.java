/*
 * Hands FCM messages to the service the manifest declares for Firebase messaging events. The tests
 * then inspect the notifications posted through Robolectric's NotificationManager shadow, the logs
 * the back end received, and what runs when a notification's pending intents are sent. The
 * JobScheduler shadow records every JobWorkItem enqueued, because a tap or dismiss only enqueues
 * work. send passes that work to NotificationExecuteService.onHandleWork directly, so the test
 * controls when it runs.
 */
package com.zalvovan.pushnotification.impl;

import static com.zalvovan.SignedInSession.await;
import static com.zalvovan.SignedInSession.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cynovia.unityplugins.UnityPluginZalvovanGCMCustomItentService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zalvovan.SignedInSession;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemotePushTest.JobScheduler.class)
public class RemotePushTest {
    /**
     * %s is the notification image URL. The execute-data url is the deep link opened when the
     * notice is tapped.
     */
    private static final String NOTICE_CONTENT = "{\"type\":1,\"url\":\"%s\",\"execute-data\":{\"url\":\"mherosgb://event/7\"}}";

    /** Hands a message to the service the manifest names for FCM messages, as Firebase does. */
    private static void receive(String... keysAndValues) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(application.getPackageName());
        List<ResolveInfo> services = application.getPackageManager().queryIntentServices(message, 0);
        // Exactly one service must resolve the messaging action for the app's package. Every
        // message also gets a fixed "from" extra.
        assertEquals(1, services.size());
        message.putExtra("from", "1234567890");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        // The notification count taken before the start, so each receive must post at least one
        // new notification or the wait never ends.
        int shown = notifications().getAllNotifications().size();
        Robolectric.buildService(service, message).create().startCommand(0, 1);
        await(() -> notifications().getAllNotifications().size() > shown);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The system's job scheduler, which keeps the work enqueued for a job until it runs the job's service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so items outlive a single test. send removes each item it handles.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Recorded before the shadow's own enqueue runs, so the returned value is unchanged.
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    /** What the system does with a notification's tap or dismiss: the broadcast, then the work it enqueued. */
    private static void send(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // Idling the main looper delivers the broadcast, which must enqueue exactly one work item.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, JobScheduler.work.size());
        // The service is only built and created. Its work runs through onHandleWork, called with
        // the intent of the recorded item.
        NotificationExecuteService service = Robolectric.buildService(NotificationExecuteService.class).create().get();
        service.onHandleWork(JobScheduler.work.remove(0).getIntent());
    }

    @Test
    public void noticesAndInGamePushesAreShownGroupedAndTheReceiptLogged() throws Exception {
        SignedInSession.start();
        // the last id below the group summary's: the next notice takes 1, not the summary's 200,000,000
        new PushNotificationDataManager(RuntimeEnvironment.getApplication()).setNextNotificationID(199_999_999);
        // Title and alert arrive URL-encoded, and the alert contains HTML. The notification shows
        // decoded text with the tags dropped. pushId becomes SenderId, hId in segmentInfo becomes
        // HistoryId, and the image URL leads to BigPictureStyle.
        receive("pushId", "7001", "title", "Double%20gold", "alert", "Until <b>Sunday</b>",
                "segmentInfo", "{\"csId\":11,\"hId\":12,\"sId\":13}",
                "content-data", String.format(NOTICE_CONTENT, Backend.baseUrl() + "/push/images/event_64x32.png"));
        Notification notice = notifications().getNotification(1);
        assertEquals("Double gold", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Until Sunday", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), notice.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notice.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Default", notice.getGroup());
        // The group summary is posted under its own id, with FLAG_GROUP_SUMMARY set.
        Notification summary = notifications().getNotification(200000000);
        assertEquals(Notification.FLAG_GROUP_SUMMARY, summary.flags & Notification.FLAG_GROUP_SUMMARY);
        JSONObject received = awaitLog(103, 3).getJSONObject("I_LogDes");
        assertEquals("mherosgb", received.getString("GameCode"));
        assertEquals(7001, received.getLong("SenderId"));
        // The receipt log for this notice, with ids 103 and 3, reports PushType as 3.
        assertEquals(3, received.getInt("PushType"));
        assertEquals(12, received.getLong("HistoryId"));

        // A message with no pushId or content-data is stored, still encoded, in the plugin
        // service's registrationId. It is shown with the game code as title, uses BigTextStyle,
        // and takes the next id, 2.
        receive("alert", "Your%20guild%20needs%20you", "deeplink", "mherosgb://guild/3");
        assertEquals("Your%20guild%20needs%20you", UnityPluginZalvovanGCMCustomItentService.registrationId);
        Notification inGame = notifications().getNotification(2);
        assertEquals("mherosgb", inGame.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your guild needs you", inGame.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), inGame.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Default", inGame.getGroup());
        // The content intent carries an executeIntent that opens SRNativeActivity with the
        // deeplink passed as an extra.
        Intent open = shadowOf(inGame.contentIntent).getSavedIntent().getParcelableExtra("executeIntent");
        assertEquals("com.zalvovan.mherosgb.SRNativeActivity", open.getComponent().getClassName());
        assertEquals("mherosgb://guild/3", open.getStringExtra("deeplink"));
    }

    @Test
    public void aTapLogsTheClickAndOpensTheDeepLinkAndADismissIsLogged() throws Exception {
        SignedInSession.start();
        // An empty image URL is given; this test checks only what tapping and dismissing the
        // notice do.
        receive("pushId", "7002", "alert", "Event", "content-data", String.format(NOTICE_CONTENT, ""));
        Notification notice = notifications().getNotification(1);

        // A tap logs ids 103 and 4 with the sender, then starts a VIEW of the execute-data url.
        send(notice.contentIntent);
        JSONObject click = awaitLog(103, 4).getJSONObject("I_LogDes");
        assertEquals("mherosgb", click.getString("GameCode"));
        assertEquals(7002, click.getLong("SenderId"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("mherosgb://event/7"), opened.getData());

        // A dismiss logs ids 103 and 5 with the same SenderId.
        send(notice.deleteIntent);
        assertEquals(7002, awaitLog(103, 5).getJSONObject("I_LogDes").getLong("SenderId"));
    }
}
