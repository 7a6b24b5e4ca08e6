/*
 * Drives the Unity plugin's static entry points end to end under Robolectric. Each test starts or
 * signs in a game through Game, invokes plugin methods by name with call, and reads the answers
 * the plugin sends back to Unity with message. Calls that answer synchronously are compared
 * directly with the session, the configuration or Android state. Asynchronous answers are read as
 * named messages, and backend effects are checked through TermsEndpoints and SessionRule.until.
 * Configuration, the Session singleton, the default time zone and cookies are process-wide, so a
 * test that changes what later tests rely on restores it. Views the SDK opens are driven through
 * Pages and the dialog shadows, and each view reports "2" when it opens and "1" when it closes.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cynovia.Game;
import com.facebook.FacebookSdk;
import com.facebook.GraphStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.mherosgb.SRNativeActivity;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;
import com.zalvovan.uiview.Pages;

import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import net.zalvovan.Configuration;
import net.zalvovan.EveryZalvovanTest;
import net.zalvovan.LoginActivity;
import net.zalvovan.Session;
import net.zalvovan.SessionRule;
import net.zalvovan.backend.Backend;
import net.zalvovan.backend.TermsEndpoints;
import net.zalvovan.push.GCMIntentService;
import net.zalvovan.push.LocalPushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric simulates the Android services, dialogs, alarms and permissions inside the JVM.
 * Every test begins with Game.start or Game.signIn, and everything after that goes through the
 * plugin's named calls.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSTest {

    /**
     * Setting the language to "ko" selects KOREAN. Setting the zone to "dev" turns on logging and
     * the Facebook SDK's debug mode, and it also creates the session, as the final assertion
     * checks.
     */
    @Test
    public void languageAndZoneConfigureTheSdkAndTheZoneCreatesTheSession() throws Exception {
        Game.start();
        call("UnityPluginZalvovanS.setLanguage", "ko");
        call("UnityPluginZalvovanS.setZone", "dev");

        assertEquals(Configuration.Language.KOREAN, Configuration.getLanguage());
        assertEquals("dev", Configuration.getZone());
        assertTrue(Configuration.getUseLog());
        assertTrue(FacebookSdk.isDebugEnabled());
        // The session created by setZone must hold the activity that Unity reports as current,
        // which Game.start has set up.
        assertEquals(UnityPlayer.currentActivity, net.zalvovan.impl.SessionImpl.getInstance().getActivity());

        // the configured zone and the device's language again, for the tests after this one
        Game.readConfiguration();
        call("UnityPluginZalvovanS.setLanguage", "");
    }

    /**
     * Signing in in the "real" zone reports the new player id through OnSignIn. The test checks
     * the id's 32-character length and that the Session singleton holds the same id.
     */
    @Test
    public void signInSendsThePlayerId() throws Exception {
        Game.start();
        call("UnityPluginZalvovanS.setZone", "real");
        call("UnityPluginZalvovanS.signIn");

        String playerId = message("OnSignIn");
        assertEquals(32, playerId.length());
        assertEquals(playerId, Session.getInstance().getPlayerID());
    }

    @Test
    public void sessionGettersAnswerFromTheSignedInSession() throws Exception {
        Game.signIn();
        Session session = Session.getInstance();

        // Each getter answers synchronously and must mirror the session's own value, so a mismatch
        // here points at the plugin's mapping rather than at the backend.
        assertEquals(session.getPlayerID(), call("UnityPluginZalvovanS.getPlayerId"));
        assertEquals(session.getGameToken(), call("UnityPluginZalvovanS.getGameToken"));
        assertEquals(session.getCountryCode(), call("UnityPluginZalvovanS.getCountryCode"));
        assertEquals(session.getJoinedCountryCode(), call("UnityPluginZalvovanS.getJoinedCountryCode"));
        // TimeZone.setDefault changes the zone for the whole JVM. The old zone is saved here and
        // restored in finally, so a failing assertion cannot leave GMT-03:30 behind for later
        // tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        try {
            // The offset is reported as sign, hours and minutes, without the GMT prefix: GMT-03:30
            // gives "-03:30".
            assertEquals("-03:30", call("UnityPluginZalvovanS.getTimeZone"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // isMuted follows the ringer mode. It is false in the default mode and true once the mode
        // is switched to RINGER_MODE_SILENT.
        AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(false, call("UnityPluginZalvovanS.isMuted"));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(true, call("UnityPluginZalvovanS.isMuted"));
        // The character id is stored in the log extension cache under the key I_NMCharacterID.
        call("UnityPluginZalvovanS.setCharacterID", "hero-1");
        assertEquals("hero-1", com.zalvovan.cache.LogExtensionCache.getInstance().getAll().get("I_NMCharacterID"));
    }

    /**
     * Facebook linked to the player; another player of the device meets it and is offered the owner, whom it loads;
     * then the channel is unlinked.
     */
    @Test
    public void channelConnectOptionsAndDisconnect() throws Exception {
        Game.signIn();
        String owner = (String) call("UnityPluginZalvovanS.getPlayerId");
        // Channel 1 is Facebook in this test. An empty OnConnectToChannel message means the
        // connect succeeded, after which the channel id is no longer empty.
        call("UnityPluginZalvovanS.connectToChannel", 1);
        assertEquals("", message("OnConnectToChannel"));
        String facebookId = (String) call("UnityPluginZalvovanS.getChannelId", 1);
        assertNotEquals("", facebookId);

        // Messages are cleared so that the OnSignIn read below belongs to the second player and
        // not to the sign-in done by Game.signIn.
        Game.clearMessages();
        // resetSession2 drops the current session, so the next signIn creates a different player
        // on the same device.
        call("UnityPluginZalvovanS.resetSession2");
        call("UnityPluginZalvovanS.signIn");
        assertNotEquals(owner, message("OnSignIn"));
        call("UnityPluginZalvovanS.connectToChannel", 1);
        // The second player meets a Facebook account that is already linked to owner. The connect
        // fails with result 327682, and the message names the channel and the owning player's id.
        JSONObject failed = new JSONObject(message("OnConnectToChannelFailed"));
        assertEquals(327682, failed.getInt("result"));
        assertEquals(1, failed.getInt("channel"));
        assertEquals(owner, failed.getString("playerId"));
        // Choosing option 2 switches the session to the owning player. Both the
        // OnSelectChannelConnectOption message and getPlayerId then give owner's id.
        call("UnityPluginZalvovanS.selectChannelConnectOption", 2);
        assertEquals(owner, message("OnSelectChannelConnectOption"));
        assertEquals(owner, call("UnityPluginZalvovanS.getPlayerId"));

        // Disconnecting reports success as an empty message, and the channel id then reads as ""
        // rather than the old Facebook id.
        call("UnityPluginZalvovanS.disconnectFromChannel", 1);
        assertEquals("", message("OnDisconnectFromChannel"));
        assertEquals("", call("UnityPluginZalvovanS.getChannelId", 1));
    }

    @Test
    public void facebookAndGooglePlayProfilesAndFriends() throws Exception {
        Game.signIn();
        String playerId = (String) call("UnityPluginZalvovanS.getPlayerId");
        call("UnityPluginZalvovanS.connectToChannel", 1);
        message("OnConnectToChannel");
        String facebookId = (String) call("UnityPluginZalvovanS.getChannelId", 1);
        // GraphStandIn is given a single friend, Ann with id 2001, which requestFacebookFriends is
        // expected to return as the first entry.
        GraphStandIn.setFriends(new JSONArray().put(new JSONObject().put("id", "2001").put("name", "Ann")));

        // The own profile pairs the player id with the Facebook id, and the image URL is built
        // from that Facebook id.
        call("UnityPluginZalvovanS.requestMyFacebookProfile");
        JSONObject me = new JSONObject(message("OnRequestFacebookProfile"));
        assertEquals(playerId, me.getString("playerID"));
        assertEquals(facebookId, me.getString("channelID"));
        assertTrue(me.getString("imageURL").contains(facebookId));
        call("UnityPluginZalvovanS.requestFacebookFriends");
        JSONObject ann = new JSONArray(message("OnRequestFacebookFriends")).getJSONObject(0);
        assertEquals("2001", ann.getString("channelID"));
        assertEquals("Ann", ann.getString("name"));
        // The ids are passed as one comma-separated string. Only ids linked to a player come back,
        // so of the own id and 2001 just the own id is answered, giving a length of 1.
        call("UnityPluginZalvovanS.requestFacebookPlayerId", facebookId + ",2001");
        JSONArray players = new JSONArray(message("OnRequestFacebookPlayerId"));
        assertEquals(1, players.length());
        assertEquals(playerId, players.getJSONObject(0).getString("playerID"));
        assertEquals(facebookId, players.getJSONObject(0).getString("channelID"));
        String token = (String) call("UnityPluginZalvovanS.getFacebookAccessToken");
        assertNotEquals("", token);
        // Reauthorizing must replace the active Facebook session object; assertNotSame compares
        // identity, not contents.
        com.facebook.Session login = com.facebook.Session.getActiveSession();
        call("UnityPluginZalvovanS.reauthorizeFacebookDataAccess");
        assertNotSame(login, com.facebook.Session.getActiveSession());

        // Channel 2 is the Google Play games channel. Its profile arrives as
        // OnRequestGameCenterProfile, with channelID "2" and the player id that GamesStandIn gives
        // for the activity.
        call("UnityPluginZalvovanS.requestChannelProfile", 2);
        JSONObject google = new JSONObject(message("OnRequestGameCenterProfile"));
        assertEquals("2", google.getString("channelID"));
        assertEquals(com.google.android.gms.games.GamesStandIn.playerId(UnityPlayer.currentActivity),
                google.getString("playerID"));
    }

    @Test
    public void gameLogAndCommonLogElements() throws Exception {
        Game.signIn();
        // sendLog takes two numeric codes (7 and 3), a description and a JSON string of extra
        // fields. awaitLog(7, 3) finds the entry by those same codes.
        call("UnityPluginZalvovanS.sendLog", 7, 3, "boss cleared", "{\"stage\":12,\"party\":{\"size\":4}}");
        JSONObject entry = com.zalvovan.SignedInSession.awaitLog(7, 3);
        // The description is stored in I_LogDes next to the parsed extra fields, so nested objects
        // stay JSON objects: party.size is read back as the int 4.
        assertEquals("boss cleared", entry.getJSONObject("I_LogDes").getString("Description"));
        assertEquals(4, entry.getJSONObject("I_LogDes").getJSONObject("party").getInt("size"));

        // The common-log listener is registered before a new signIn, and that sign-in reports the
        // elements as OnGetCommonLogElements, carrying the signed-in player's id in I_PID.
        call("UnityPluginZalvovanS.setCommonLogEventListener");
        call("UnityPluginZalvovanS.signIn");
        JSONObject elements = new JSONObject(message("OnGetCommonLogElements"));
        assertEquals(Session.getInstance().getPlayerID(), elements.getString("I_PID"));
        // The game code is checked on the log entry sent earlier, not on the common elements.
        assertEquals("mherosgb", entry.getString("I_GameCode"));
    }

    @Test
    public void deviceCookieAndCookies() throws Exception {
        Game.signIn();
        // ANDROID_ID is given a known value so the NMDeviceKey cookie written by
        // registerDeviceCookie can be matched exactly.
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        call("UnityPluginZalvovanS.registerDeviceCookie");
        // setCookie belongs to the common class, not to the plugin. Its cookie is expected on both
        // domains checked below, while the device cookie is checked on the first domain only.
        call("com.cynovia.common.Common.setCookie", "lang", "ko");

        String cookies = android.webkit.CookieManager.getInstance().getCookie("https://zalvovan.net");
        assertTrue(cookies, cookies.contains("NMDeviceKey=a1b2c3"));
        assertTrue(cookies, cookies.contains("lang=ko"));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://zalvovan.com").contains("lang=ko"));
    }

    /**
     * The e-mail login signs in to the own-ID account on its web page and then links it to the player; its settings
     * show the page again.
     */
    @Test
    public void emailLoginAndItsSettings() throws Exception {
        SRNativeActivity activity = Game.signIn();
        // Channel 10 is the e-mail login. It opens the login page as an activity for result, which
        // signInOnThePage completes as the user would.
        call("UnityPluginZalvovanS.EmailLogin", 10);
        signInOnThePage(activity, "alice");
        assertEquals("", message("OnConnectToChannel"));
        // The OnJustLog messages trace the steps of the login in order. Because the whole list is
        // compared, adding, removing or reordering a log step breaks this assertion.
        assertEquals(Arrays.asList("EmailLogin start", "EmailAuth execute start", "EmailAuth execute end",
                "EmailLogin success", "Try connectToChannel"), Game.messages("OnJustLog"));
        assertNotEquals("", call("UnityPluginZalvovanS.getChannelId", 10));
        // IsExistChannelID takes the channel's name, "EmailAuth", where the other channel calls
        // take its number.
        assertEquals(true, call("UnityPluginZalvovanS.IsExistChannelID", "EmailAuth"));

        Game.clearMessages();
        // The settings open the login page again, and a second sign-in on that page ends with a
        // single "OpenEmailSetting success" log.
        call("UnityPluginZalvovanS.OpenEmailSetting");
        signInOnThePage(activity, "alice");
        assertEquals("OpenEmailSetting success", message("OnJustLog"));
    }

    /** The player signs in on the own-ID login page the SDK opened (the test plays its web view and browser). */
    private static void signInOnThePage(SRNativeActivity activity, String id) throws Exception {
        // getNextStartedActivityForResult removes the intent it returns, so each call handles
        // exactly one opening of the page. The test opens the page twice and calls this helper
        // twice.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = EveryZalvovanTest.signInOnTheLoginPage(started.intent, id);
        // The login page's result code is handed back with a null data intent, so the SDK has only
        // the result code and its own state to go on.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
    }

    @Test
    public void webViewsAndTheForum() throws Exception {
        Game.signIn();
        // A forum name is registered for the game code. showForumWebView builds its page URL from
        // that name, giving /forumWebView/herocafe.
        TermsEndpoints.putForum(Configuration.getGameCode(), "herocafe");
        call("UnityPluginZalvovanS.InitializePromotionView");

        call("UnityPluginZalvovanS.showWebView", Backend.baseUrl() + "/termsPage/event");
        assertEquals("2", message("OnViewOpened"));
        Dialog page = ShadowDialog.getLatestDialog();
        // Navigating inside the page to the reward URL of the SDK's own scheme makes the plugin
        // send an empty OnRewarded message.
        Pages.navigate(page, "zalvovans://nmwebview/reward");
        assertEquals("", message("OnRewarded"));
        // Closing the view reports "1" and also dismisses the dialog that was opened.
        call("UnityPluginZalvovanS.CloseWebView");
        assertEquals("1", message("OnViewOpened"));
        assertFalse(page.isShowing());

        // The forum view reports its opening and closing through OnForumCallback instead of
        // OnViewOpened, using the same "2" and "1" values.
        call("UnityPluginZalvovanS.showForumWebView");
        assertEquals("2", message("OnForumCallback"));
        assertEquals(Backend.baseUrl() + "/forumWebView/herocafe", Pages.loadedUrl(ShadowDialog.getLatestDialog()));
        call("UnityPluginZalvovanS.CloseWebView");
        assertEquals("1", message("OnForumCallback"));
    }

    /** The SDK's screens the game opens, as the notice view, each closed by the player. */
    @Test
    public void theSdksScreens() throws Exception {
        Game.signIn();
        // The close button is looked up by its resource name in the app's package, and clicking it
        // must report "1" just as the web views do.
        call("UnityPluginZalvovanS.showNoticeView", 1);
        assertEquals("2", message("OnViewOpened"));
        Dialog dialog = Pages.dialog();
        dialog.findViewById(dialog.getContext().getResources().getIdentifier("marblepop_noticeview_close", "id",
                dialog.getContext().getPackageName())).performClick();
        assertEquals("1", message("OnViewOpened"));
    }

    /**
     * The game's terms agreed once the required one is (the news consent kept as the initial notice push flag), posted,
     * and not shown again; then one terms by its code.
     */
    @Test
    public void termsOfService() throws Exception {
        SRNativeActivity activity = Game.signIn();
        String gameCode = Configuration.getGameCode();
        String playerId = Session.getInstance().getPlayerID();
        // Two terms are registered for the game: service_ko as required (true) and the news
        // consent as optional (false).
        TermsEndpoints.putTerms(gameCode, "service_ko", true);
        TermsEndpoints.putTerms(gameCode, "game_news_and_offers_ko", false);

        call("UnityPluginZalvovanS.showTermsOfServiceView");
        assertEquals("2", message("OnViewOpened"));
        Dialog terms = Pages.dialog();
        View confirm = terms.findViewById(com.zalvovan.termsofservice.R.id.nm_tos_confirm);
        // Confirm stays disabled until the required term is checked. Clicking the row tagged
        // service_ko enables it, and the click on confirm then closes the view.
        assertFalse(confirm.isEnabled());
        terms.getWindow().getDecorView().findViewWithTag("service_ko").performClick();
        confirm.performClick();
        assertEquals("1", message("OnViewOpened"));
        // The agreements reach the backend asynchronously, so the test waits for them. News is
        // expected as false because its row was never checked.
        SessionRule.until(() -> TermsEndpoints.agreements(gameCode, playerId)
                .equals(Map.of("service_ko", true, "game_news_and_offers_ko", false)));
        Game.clearMessages();
        // Once every required term has been agreed, showing the terms again opens nothing. The
        // view reports "1" straight away, and the latest dialog is not showing.
        call("UnityPluginZalvovanS.showTermsOfServiceView");
        assertEquals("1", message("OnViewOpened"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Game.clearMessages();
        // A further required term is added and shown on its own by its code. Its page loads
        // /termsPage/location_info_ko.
        TermsEndpoints.putTerms(gameCode, "location_info_ko", true);
        call("UnityPluginZalvovanS.showTermsOfServiceViewIndividual", "location_info_ko");
        assertEquals("2", message("OnViewOpened"));
        assertEquals(Backend.baseUrl() + "/termsPage/location_info_ko", Pages.loadedUrl(Pages.dialog()));
        // Agreeing on the single page sends "1" as the consent message. It also grants Firebase's
        // AD_USER_DATA consent before the agreement reaches the backend.
        Pages.dialog().findViewById(com.zalvovan.termsofservice.R.id.nm_tos_single_agree).performClick();
        assertEquals("1", message("OnAppsflyerConsent"));
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, FirebaseAnalytics.getInstance(activity).getConsent()
                .get(FirebaseAnalytics.ConsentType.AD_USER_DATA));
        SessionRule.until(() -> Boolean.TRUE.equals(TermsEndpoints.agreements(gameCode, playerId).get("location_info_ko")));
    }

    /** The COPPA e-mail page keeps the status it reports; the buy-limit page sets the level getBuyLimitLevel gives. */
    @Test
    public void coppaAndBuyLimit() throws Exception {
        Game.signIn();
        // The status is 0 before the page has been used, and this call returns a number
        // synchronously.
        assertEquals(0, call("UnityPluginZalvovanS.getCoppaStatus"));
        call("UnityPluginZalvovanS.showTermsOfServiceCoppaView");
        assertEquals("2", message("OnViewOpened"));
        Dialog coppa = Pages.dialog();
        // The page URL carries the player id as a query parameter, and the title shows the
        // nm_tos_age_1 string.
        assertTrue(Pages.loadedUrl(coppa).startsWith(Backend.baseUrl() + "/termsCoppaWeb?"));
        assertTrue(Pages.loadedUrl(coppa).contains("playerId=" + Session.getInstance().getPlayerID()));
        assertEquals(coppa.getContext().getString(com.zalvovan.termsofservice.R.string.nm_tos_age_1),
                ((TextView) coppa.findViewById(com.zalvovan.termsofservice.R.id.nm_tos_cpp_title)).getText().toString());
        View back = coppa.findViewById(com.zalvovan.termsofservice.R.id.nm_tos_floating_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Navigating to coppa?status=2 records status 2 and hides the floating back button.
        // Navigating to close then dismisses the page and reports "1", and getCoppaStatus returns
        // 2 from then on.
        Pages.navigate(coppa, "zalvovans://nmwebview/coppa?status=2");
        assertEquals(View.GONE, back.getVisibility());
        Pages.navigate(coppa, "zalvovans://nmwebview/close");
        assertEquals("1", message("OnViewOpened"));
        assertFalse(coppa.isShowing());
        assertEquals(2, call("UnityPluginZalvovanS.getCoppaStatus"));

        Game.clearMessages();
        call("UnityPluginZalvovanS.showTermsOfServiceBuyLimitView");
        assertEquals("2", message("OnViewOpened"));
        Dialog buyLimit = Pages.dialog();
        assertTrue(Pages.loadedUrl(buyLimit).startsWith(Backend.baseUrl() + "/termsBuyLimitWeb?"));
        // The level is set by navigating to buylimit?level=3 and kept after the back press closes
        // the page. Unlike the coppa status, getBuyLimitLevel answers asynchronously, as the
        // string "3" in OnGetBuyLimitLevel.
        Pages.navigate(buyLimit, "zalvovans://nmwebview/buylimit?level=3");
        buyLimit.onBackPressed();
        assertEquals("1", message("OnViewOpened"));
        call("UnityPluginZalvovanS.getBuyLimitLevel");
        assertEquals("3", message("OnGetBuyLimitLevel"));
    }

    /**
     * The registration id (the service the GCM stand-in's answer started is run), the push flags on the push server,
     * and the notification permission asked for.
     */
    @Test
    public void pushSettings() throws Exception {
        SRNativeActivity activity = Game.signIn();
        // Signing in starts several services. The loop skips them until it reaches the intent
        // aimed at GCMIntentService.
        Intent registration;
        do {
            registration = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!registration.getComponent().getClassName().equals(GCMIntentService.class.getName()));
        // Robolectric only records started services, so the registration service is built and run
        // by hand with the recorded intent.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        PushNotificationDataManager push = new PushNotificationDataManager(activity);
        // The registration id is saved asynchronously, so the test waits until loadRegistrationId
        // returns non-null before comparing it with the plugin's answer.
        SessionRule.until(() -> push.loadRegistrationId() != null);
        assertEquals(push.loadRegistrationId(), call("UnityPluginZalvovanS.GetPushRegistrationId"));

        // The three flags are notice, game and nightNotice, in that order, as the JSON reported by
        // getAllowPushNotification shows.
        call("UnityPluginZalvovanS.setAllowPushNotification", true, false, true);
        assertEquals("", message("OnSetAllowPushNotification"));
        call("UnityPluginZalvovanS.getAllowPushNotification");
        assertEquals("{\"notice\":true,\"game\":false,\"nightNotice\":true}", message("OnGetAllowPushNotification"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With POST_NOTIFICATIONS denied the permission code is -1. After the grant is delivered
        // through onRequestPermissionsResult, the plugin reports "0".
        assertEquals(-1, call("UnityPluginZalvovanS.GetCurrentNotificationPermissionCode"));
        call("UnityPluginZalvovanS.RequestNotificationPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("0", message("OnRequestNotificationPermission"));
    }

    /** A local push set by id goes off, is shown, and its tap opens the game with the deep link; others are cancelled. */
    @Test
    public void localPushes() throws Exception {
        SRNativeActivity activity = Game.signIn();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // now is taken before the call, so the gap to the trigger time is 600 s, or 600000 ms,
        // within a 5000 ms tolerance.
        long now = System.currentTimeMillis();
        // setLocalNotification returns the id it was given, here 7.
        assertEquals(7, call("UnityPluginZalvovanS.setLocalNotification", 7, "Energy is full", 600, true, "mherosgb://energy"));
        ShadowAlarmManager.ScheduledAlarm energy = alarms.peekNextScheduledAlarm();
        assertEquals(600000, energy.getTriggerAtMs() - now, 5000);
        alarms.fireAlarm(energy);
        // Firing the alarm only sends its pending intent. The service is then built by hand with
        // the saved intent, which posts notification 7.
        Robolectric.buildService(LocalPushService.class, shadowOf(energy.operation).getSavedIntent()).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A channel must exist for the notification. Its tap intent opens SRNativeActivity and
        // carries the deep link in the "deeplink" extra.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SRNativeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mherosgb://energy", open.getStringExtra("deeplink"));

        call("UnityPluginZalvovanS.setLocalNotification", 8, "Shop refreshed", 900, false, "");
        call("UnityPluginZalvovanS.setLocalNotification", 9, "Raid opens", 900, false, "");
        // Alarm 7 has already fired and is gone, so cancelling 8 leaves only alarm 9. Alarm 9 is
        // identified by the notificationId extra of its saved intent.
        call("UnityPluginZalvovanS.cancelLocalNotification", 8);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(9, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("notificationId", 0));
        call("UnityPluginZalvovanS.cancelAllLocalNotifications");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
