/*
 * Tests the own-ID channel end to end with the test acting as the browser. connectWithWebLogin
 * starts the connect and takes the LoginActivity intent the SDK started for a result. It signs in
 * on that page through signInOnTheLoginPage and hands RESULT_OK back to the session. post sends
 * forms without following redirects, so Location and Set-Cookie can be read, and cookies keeps
 * each cookie's name=value pair. One test reads the profile and the buddy list after a second web
 * user befriends the player; the other checks the options offered when the device signs in with an
 * account no player holds.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.backend.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The own-ID channel (EveryZalvovan): its web login in LoginActivity, then the profile and the buddies. */
@RunWith(RobolectricTestRunner.class)
public class EveryZalvovanTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    @Test
    public void webLoginThenMyProfileAndFriends() throws Exception {
        Session session = rule.signIn();
        Object[] connect = connectWithWebLogin(session, "alice");
        assertSuccess(connect);
        // The channel id after the connect is the own-ID identifier that the profile carries and
        // that the buddy request sends as cn.
        String cn = session.getChannelID(Channel.EveryZalvovan);

        Object[] profile = rule.await(done -> EveryZalvovan.requestMyProfile(done::call));
        assertSuccess(profile);
        EveryZalvovan.EveryZalvovanProfile me = (EveryZalvovan.EveryZalvovanProfile) profile[1];
        assertEquals(cn, me.getEveryZalvovanID());
        assertEquals("alice", me.getNickname());
        assertEquals(session.getPlayerID(), me.getPlayerID());

        // bob signs in on the web (no game) and becomes alice's buddy
        List<String> bob = signInOnWeb("bob");
        // bob's cookies go with the buddy request, and the form names alice's cn as the buddy.
        HttpURLConnection befriend = post(Backend.constant("communityUrl") + "/v2-3/buddies", "cn=" + cn, bob);
        assertEquals(200, befriend.getResponseCode());
        Object[] friends = rule.await(done -> EveryZalvovan.requestFriends(done::call));
        assertSuccess(friends);
        // friends[1] holds no entries here; the new buddy shows up in the list at friends[2].
        assertEquals(0, ((List<?>) friends[1]).size());
        List<EveryZalvovan.EveryZalvovanProfile> buddies = (List<EveryZalvovan.EveryZalvovanProfile>) friends[2];
        assertEquals(1, buddies.size());
        assertEquals("bob", buddies.get(0).getNickname());
    }

    /**
     * The player holds one own-ID account and the device signs in with another that no player holds: the connect
     * offers Cancel, Update and Create, and Create makes a new player for that account.
     */
    @Test
    public void otherAccountOffersCreate() throws Exception {
        Session session = rule.signIn();
        String first = session.getPlayerID();
        connectWithWebLogin(session, "alice");
        // With the channel disconnected from this session, the next connect runs the web login
        // again, this time as bob.
        rule.await(done -> session.disconnectFromChannel(Channel.EveryZalvovan, done::call));

        Object[] connect = connectWithWebLogin(session, "bob");
        // Instead of linking, the connect answers with this code and the options in connect[1].
        assertEquals(327683, ((Result) connect[0]).getCode());
        Session.ChannelConnectOption create = ChannelTest.option(connect,
                Session.ChannelConnectOptionType.CreateChannelConnection);
        Object[] select = rule.await(done -> session.selectChannelConnectOption(create, done::call));
        assertSuccess(select);
        // Create makes a new player, so the player id changes, and the channel id becomes the one
        // the option carried.
        assertNotEquals(first, session.getPlayerID());
        assertEquals(create.getChannelID(), session.getChannelID(Channel.EveryZalvovan));
    }

    /**
     * connectToChannel(EveryZalvovan) opens LoginActivity; the user signs in on its page, and the game's activity
     * passes the activity result to the session, as the Unity plugin does.
     */
    private Object[] connectWithWebLogin(Session session, String id) {
        // Everything runs inside the await lambda; the connect's callback can only arrive after
        // onActivityResult below has been called.
        return rule.await(done -> {
            session.connectToChannel(Channel.EveryZalvovan, done::call);
            // The SDK started LoginActivity for a result, and its request code is handed back
            // unchanged to onActivityResult.
            ShadowActivity.IntentForResult started = shadowOf(rule.activity).getNextStartedActivityForResult();
            // resolveActivity returns null when the manifest does not declare the activity.
            assertNotNull("declared in the manifest", rule.activity.getPackageManager().resolveActivity(started.intent, 0));
            LoginActivity login = signInOnTheLoginPage(started.intent, id);
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            // Passes the same request code and RESULT_OK with no data intent, as the game's
            // activity would forward it.
            session.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        });
    }

    /**
     * The user signs in on the own-ID login page of the LoginActivity that the intent starts (the test plays the web
     * view: it posts the form and keeps the cookies), and the page goes on to catchLogin; returns the LoginActivity.
     */
    public static LoginActivity signInOnTheLoginPage(Intent intent, String id) throws Exception {
        // Created but not shown: its keyboard watch toggles fullscreen on every layout pass, which never
        // settles under Robolectric's looper.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).create().get();
        // The view id is looked up by name at run time from the app's resources.
        WebView webView = login.findViewById(login.getResources()
                .getIdentifier("nm_sign_activity_webview", "id", login.getPackageName()));
        String page = shadowOf(webView).getLastLoadedUrl();
        // The form goes to the loaded page's URL with everything from the first '?' cut off; a URL
        // without '?' makes substring throw.
        HttpURLConnection form = post(page.substring(0, page.indexOf('?')), "id=" + id, null);
        for (String cookie : cookies(form)) {
            // The cookies are stored for the page URL in the shared CookieManager, where web view
            // code in the same process can read them.
            CookieManager.getInstance().setCookie(page, cookie);
        }
        // Hands the redirect target to onPageStarted, as the web view would when following it;
        // this is the step that takes the page on to catchLogin and should finish LoginActivity.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, form.getHeaderField("Location"), null);
        return login;
    }

    /** Signs in on the own-ID login page as a browser would; returns the cookies it sets. */
    private static List<String> signInOnWeb(String id) throws Exception {
        // Posts to the login endpoint outside any activity and keeps only the cookie pairs.
        return cookies(post(Backend.constant("loginUrl") + "/login", "id=" + id, null));
    }

    /** Posts the form as a browser does, with the cookies when given, and does not follow a redirect. */
    public static HttpURLConnection post(String url, String form, List<String> cookies) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the caller reads the redirect's own Location and
        // Set-Cookie headers.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookies != null) {
            connection.setRequestProperty("Cookie", String.join("; ", cookies));
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and reads the status before returning, so the headers are ready; an
        // error status does not throw here.
        connection.getResponseCode();
        return connection;
    }

    private static List<String> cookies(HttpURLConnection connection) {
        List<String> cookies = new ArrayList<>();
        // Names are compared without case because the map keeps the server's casing; the status
        // line's null key never matches.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    // Keeps only the name=value part before the first ';' and drops attributes;
                    // for example, "sid=abc; Path=/" becomes "sid=abc".
                    cookies.add(cookie.split(";")[0]);
                }
            }
        }
        return cookies;
    }
}
