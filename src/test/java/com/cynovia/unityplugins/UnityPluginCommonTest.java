/*
 * Exercises UnityPluginCommon and the launcher through Game. Results are read either as call()
 * return values or as messages to Unity, and the Android side through Robolectric shadows: started
 * intents, dialogs, toasts, notifications, permissions and shortcuts. Each test opens with
 * Game.start, so earlier tests' plugin statics and messages are gone. A closing
 * Game.messages(...).size() checks that a message was not sent twice.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cynovia.Game;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.mherosgb.SRNativeActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginCommonTest {

    /**
     * A VIEW intent with the URI, aimed explicitly at the launcher so it is delivered to
     * SRNativeActivity as a link.
     */
    private static Intent launch(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClass(RuntimeEnvironment.getApplication(), SRNativeActivity.class);
    }

    /**
     * The launcher creates the plugins (Common.onCreate) and hands them its lifecycle: the deep link of the pushed
     * notification it was launched from at the first resume, then a new intent's URL.
     */
    @Test
    public void launchCreatesThePluginsAndHandsThemTheLifecycle() throws Exception {
        // The link is carried in the deeplink extra, not as intent data; OnPushClicked is expected
        // to carry that extra unchanged.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SRNativeActivity.class)
                .putExtra("deeplink", "mherosgb://com.zalvovan.mherosgb?r=mail");
        SRNativeActivity activity = Game.start(push);

        // The cutout mode is set during launch, so it can be checked right after start.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals("mherosgb://com.zalvovan.mherosgb?r=mail", message("OnPushClicked"));

        Game.newIntent(launch("mherosgb://com.zalvovan.mherosgb?r=shop&d=7"));
        // OnHandleOpenUrl carries the query parameters as a JSON object of strings: r=shop&d=7
        // becomes {"r":"shop","d":"7"}.
        JSONObject url = new JSONObject(message("OnHandleOpenUrl"));
        assertEquals("shop", url.getString("r"));
        assertEquals("7", url.getString("d"));
        // The new intent must not resend the push link: still exactly one OnPushClicked once all
        // queued messages have gone out.
        assertEquals(1, Game.messages("OnPushClicked").size());
    }

    /**
     * The app-event link the game was launched with reaches Unity once the SDK's deep-link delegate is set (with the
     * zone); later links: a reward, a COPPA reset (a new game on a new session), an invitation to share.
     */
    @Test
    public void deepLinksAndLaunchUrls() throws Exception {
        // The launch link's mffdeeplink=1 flag is left out of the JSON; only r and d reach Unity.
        Game.start(launch("mherosgb://app.event.manager?mffdeeplink=1&r=event&d=3"));
        call("UnityPluginZalvovanS.setZone", "real");
        assertEquals("{\"r\":\"event\",\"d\":\"3\"}", message("OnHandleOpenUrl"));
        call("UnityPluginZalvovanS.signIn");
        message("OnSignIn");

        // A path on the app-event host is sent as OnAppEventsReward with just the path, here
        // "/reward".
        Game.newIntent(launch("mherosgb://app.event.manager/reward"));
        assertEquals("/reward", message("OnAppEventsReward"));
        // The reset path sends OnNewGame with empty text and leaves the session without a game
        // token.
        Game.newIntent(launch("mherosgb://app.event.manager/coppa/resetsession"));
        assertEquals("", message("OnNewGame"));
        assertNull(net.zalvovan.impl.SessionImpl.getInstance().getGameToken());
        // invitemessage is URL-decoded (Join%20me becomes "Join me") and becomes the EXTRA_TEXT of
        // a share chooser started from UnityPlayer.currentActivity.
        Game.newIntent(launch("mherosgb://app.event.manager?invitemessage=Join%20me&title=Invite"));
        Intent chooser = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Only the launch link went to OnHandleOpenUrl; the later app-event links went to their
        // own messages.
        assertEquals(1, Game.messages("OnHandleOpenUrl").size());
    }

    @Test
    public void deviceAndEnvironmentInfo() throws Exception {
        SRNativeActivity activity = Game.start();
        // ANDROID_ID is set in the shadow settings so getAndroidId and getDeviceID can be compared
        // against a known value.
        android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        // After com.kakao.talk is installed, isAppInstalled is expected to answer true for code 4
        // and false for code 1.
        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = "com.kakao.talk";
        shadowOf(activity.getPackageManager()).installPackage(kakaoTalk);

        // Limit-ad-tracking is turned on first; the advertising id is still expected and must
        // equal the client's own.
        AdvertisingIdClient.setLimitAdTrackingEnabled(activity, true);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), call("UnityPluginCommon.getAdvertisingId"));
        assertEquals(true, call("UnityPluginCommon.isLimitAdTrackingEnable"));
        assertEquals("a1b2c3", call("UnityPluginCommon.getAndroidId"));
        assertEquals("a1b2c3", call("UnityPluginCommon.getDeviceID"));
        // Two calls give the same UUID, so it is kept rather than made anew on each call.
        assertEquals(call("UnityPluginCommon.getUUID"), call("UnityPluginCommon.getUUID"));
        // getUUID2 is only checked for its length, 65 characters.
        assertEquals(65, ((String) call("UnityPluginCommon.getUUID2")).length());
        assertEquals("mherosgb", call("UnityPluginCommon.getProductName"));
        assertEquals("9.9.1", call("UnityPluginCommon.getBundleVersion"));
        assertEquals("com.zalvovan.mherosgb", call("UnityPluginCommon.getAppId"));
        // The SDK level is the one Robolectric runs this test at.
        assertEquals(35, call("UnityPluginCommon.getSDKVersion"));
        assertEquals(true, call("UnityPluginCommon.isNetworkConnected"));
        // The cache path is the app's external files directory, not getCacheDir.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), call("UnityPluginCommon.getCachePath"));
        assertEquals(true, call("UnityPluginCommon.isAppInstalled", 4));
        assertEquals(false, call("UnityPluginCommon.isAppInstalled", 1));
        // Width and height as an int array, [320, 470], the size of Robolectric's default display.
        assertArrayEquals(new int[] {320, 470}, (int[]) call("UnityPluginCommon.getScreenSize"));
    }

    @Test
    public void nativeHelpers() throws Exception {
        SRNativeActivity activity = Game.start();

        call("UnityPluginCommon.openWeb", "https://example.org/news");
        // openWeb starts an activity whose data is the URL as given.
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        call("UnityPluginCommon.copyToClipboard", "CODE-7");
        assertEquals("CODE-7", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        call("UnityPluginCommon.keepScreenOn", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The indicator is appended as the content view's last child, a layout whose first child
        // is a ProgressBar. It is kept in a variable so its removal can be checked by its parent
        // becoming null.
        call("UnityPluginCommon.showActivityIndicator", true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View indicator = content.getChildAt(content.getChildCount() - 1);
        assertTrue(((ViewGroup) indicator).getChildAt(0) instanceof ProgressBar);
        call("UnityPluginCommon.showActivityIndicator", false);
        assertNull(indicator.getParent());

        // One string holds the dialog's texts joined by &; clicking the positive button is
        // expected to send OnProcessKill with empty text.
        call("UnityPluginCommon.showExit", "Quit?&Yes&No");
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", message("OnProcessKill"));
        call("UnityPluginCommon.showAlert", "Maintenance at 4");
        assertEquals("Maintenance at 4", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        // The int is the toast duration; 0 is Toast.LENGTH_SHORT.
        call("UnityPluginCommon.showToast", "Saved", 0);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        call("UnityPluginCommon.localNotification", "Stamina", "Stamina is full");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1, the id the plugin posts it with.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A channel with the notification's channel id must exist, as notifications require on API
        // 26 and later.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // The small icon is the drawable resource named app_icon, and tapping the notification
        // opens the launcher.
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(SRNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The position asked for before the permission is granted: the request, the grant, then the position. */
    @Test
    public void locationAndPermissionRequests() throws Exception {
        SRNativeActivity activity = Game.start();
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is enabled so the later simulated network fix is delivered.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The test expects true for a permission that is currently denied.
        assertEquals(true, call("UnityPluginCommon.requestPermissionUndefined", Manifest.permission.ACCESS_COARSE_LOCATION));

        // Without the permission, TryGetLocation asks for it instead of reading a position.
        call("UnityPluginCommon.TryGetLocation");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The grant is applied before onRequestPermissionsResult, so a permission check inside the
        // callback already passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(37.5);
        position.setLongitude(127.0);
        locationManager.simulateLocation(position);
        // The simulated fix arrives as OnGetLocation, a JSON object with latitude and longitude as
        // numbers.
        JSONObject location = new JSONObject(message("OnGetLocation"));
        assertEquals(37.5, location.getDouble("latitude"), 0);
        assertEquals(127.0, location.getDouble("longitude"), 0);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.VIBRATE);
        // With VIBRATE denied, TryRequestPermission is expected to ask for exactly that one
        // permission.
        call("UnityPluginCommon.TryRequestPermission");
        assertEquals(Collections.singletonList(Manifest.permission.VIBRATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void packetKey() throws Exception {
        Game.start();
        // Before any set, the key is the empty string, not null.
        assertEquals("", call("UnityPluginCommon.getPacketKey"));
        call("UnityPluginCommon.setPacketKey", "k3y-0f-7he-sess10n");
        assertEquals("k3y-0f-7he-sess10n", call("UnityPluginCommon.getPacketKey"));
        // A shorter key replaces a longer one entirely; nothing of the old value remains.
        call("UnityPluginCommon.setPacketKey", "short");
        assertEquals("short", call("UnityPluginCommon.getPacketKey"));
    }

    @Test
    public void homeScreenShortcuts() throws Exception {
        SRNativeActivity activity = Game.start();
        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // The launch registers three dynamic shortcuts.
        assertEquals(3, shortcuts.size());
        Intent ranking = null;
        for (ShortcutInfo shortcut : shortcuts) {
            // The shortcut with id "id2" is picked; its intent targets the launcher.
            if (shortcut.getId().equals("id2")) {
                ranking = shortcut.getIntent();
            }
        }
        assertEquals(SRNativeActivity.class.getName(), ranking.getComponent().getClassName());

        // Delivering it sends OnPerformActionForShortcutItem with "121". getShortcutItemType then
        // returns "121" once and "0" after, so reading the type resets it.
        Game.newIntent(ranking);
        assertEquals("121", message("OnPerformActionForShortcutItem"));
        assertEquals("121", call("UnityPluginCommon.getShortcutItemType"));
        assertEquals("0", call("UnityPluginCommon.getShortcutItemType"));
        assertEquals(1, Game.messages("OnPerformActionForShortcutItem").size());
    }
}
