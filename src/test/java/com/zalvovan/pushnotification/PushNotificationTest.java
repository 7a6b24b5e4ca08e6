package com.zalvovan.pushnotification;

import static com.zalvovan.SignedInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalvovan.Result;
import com.zalvovan.SignedInSession;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotification.AllowTypes;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import net.zalvovan.Session;
import net.zalvovan.push.GCMIntentService;
import net.zalvovan.push.impl.PushDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * The session's push registration: the service the GCM stand-in's answer started is run until the id is kept, and
     * the session's device update has reached the push server (its id is kept once the server answered).
     */
    public static void registerForPush(Activity activity) throws Exception {
        Intent registration;
        do {
            registration = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!registration.getComponent().getClassName().equals(GCMIntentService.class.getName()));
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        await(() -> new PushNotificationDataManager(activity).loadRegistrationId() != null
                && new PushDataManager(activity).loadRegistrationId() != null);
    }

    @Test
    public void allowFlagsAreSetAndReadOnTheServerAndTheNotificationPermissionIsAsked() throws Exception {
        Activity activity = SignedInSession.start();
        Context context = activity.getApplicationContext();
        registerForPush(activity);

        AtomicReference<Result> set = new AtomicReference<>();
        PushNotification.INSTANCE.setAllowPushNotification(context, new AllowTypes(AllowType.ON, AllowType.OFF, AllowType.ON),
                result -> {
                    set.set(result);
                    return Unit.INSTANCE;
                });
        await(() -> set.get() != null);
        assertTrue(set.get().toString(), set.get().isSuccess());
        AtomicReference<AllowTypes> got = new AtomicReference<>();
        PushNotification.INSTANCE.getAllowPushNotification(context, (result, allowTypes) -> {
            assertTrue(result.toString(), result.isSuccess());
            got.set(allowTypes);
            return Unit.INSTANCE;
        });
        await(() -> got.get() != null);
        assertEquals(AllowType.ON, got.get().getNotice());
        assertEquals(AllowType.OFF, got.get().getGame());
        assertEquals(AllowType.ON, got.get().getNightNotice());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(PackageManager.PERMISSION_DENIED, PushNotification.getCurrentNotificationPermissionCode(context));
        AtomicReference<Integer> chosen = new AtomicReference<>();
        PushNotification.requestNotificationPermission(context, chosen::set);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The player allows it; the game's activity hands the result to the session.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Session.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PackageManager.PERMISSION_GRANTED, (int) chosen.get());
        assertEquals(PackageManager.PERMISSION_GRANTED, PushNotification.getCurrentNotificationPermissionCode(context));
    }
}
