/*
 * Tests the Google channel through the session's connect, disconnect and restart paths and through
 * the GooglePlus facade. SessionRule provides the signed-in player and its activity. connect
 * drives the sign-in screen by taking the activity started for result and feeding its intent back
 * to Session.onActivityResult, then waits for the callback. newProcess clears the cached sign-in
 * client and turns the plus scope off before each test, and it is called again to stand for a
 * fresh process before a restart. Backend requests are checked with lastCall and logs with
 * awaitLog.
 */
package com.zalvovan;

import static com.zalvovan.SignedInSession.await;
import static com.zalvovan.SignedInSession.awaitLog;
import static com.zalvovan.SignedInSession.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zalvovan.googleplus.GooglePlusImpl;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Channel;
import net.zalvovan.Session;
import net.zalvovan.SessionRule;
import net.zalvovan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Google channel of the newer generation (googleplus.GooglePlusImpl) and the GooglePlus facade, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /** A new process: the channel's sign-in client is made again for the new activity, and the plus scope is off. */
    @Before
    public void newProcess() throws Exception {
        // googleAuth is private, so it is reached by reflection and nulled, which forces a new
        // sign-in client for the next activity. If the field is renamed, getDeclaredField throws
        // and every test fails in setup.
        Field googleAuth = GooglePlusImpl.class.getDeclaredField("googleAuth");
        googleAuth.setAccessible(true);
        googleAuth.set(GooglePlusImpl.getInstance(), null);
        GooglePlus.setAddPlusScope(false);
    }

    /** The user signs in on the Google sign-in screen the activity started: it hands its intent back as the result. */
    private static void signInOnTheSignInScreen(Activity activity) throws Exception {
        // The sign-in screen is started asynchronously after the call, hence the wait. Its own
        // intent is then handed back as RESULT_OK data.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Session.getInstance().onActivityResult(started.requestCode, Activity.RESULT_OK, started.intent);
    }

    /** Connects the signed-in player to Google by name, as the game does; returns the channel id. */
    private static String connect(Activity activity) throws Exception {
        AtomicReference<net.zalvovan.Result> connected = new AtomicReference<>();
        // The channel is named "GooglePlus" as a string, as the game passes it. The callback only
        // stores the result for await.
        Session.getInstance().connectToChannel("GooglePlus", (result, options) -> connected.set(result));
        signInOnTheSignInScreen(activity);
        await(() -> connected.get() != null);
        assertTrue(connected.get().toString(), connected.get().isSuccess());
        return Session.getInstance().getChannelID("GooglePlus");
    }

    @Test
    public void connectWithThePlusScopeMapsTheAccountAndSetsTheAuthCodeThenDisconnectSignsOut() throws Exception {
        // Set before the session starts, as the sign-in client takes it when it is made.
        GooglePlus.setAddPlusScope(true);
        assertTrue(GooglePlus.getAddPlusScope());
        rule.signIn();
        Activity activity = rule.activity;

        String gamesPlayerID = connect(activity);

        // With the plus scope on, the mapping request sends both keys. The game-scope key equals
        // the channel id, while the plus-scope key is non-empty and different.
        Backend.Call mapping = lastCall("/gateway/google/mapping");
        assertEquals(gamesPlayerID, mapping.param("gameScopeKey"));
        assertFalse(mapping.param("plusScopeKey").isEmpty());
        assertNotEquals(gamesPlayerID, mapping.param("plusScopeKey"));
        assertEquals(gamesPlayerID, lastCall("/auth/channel/get").param("channelUserKey"));
        Backend.Call set = lastCall("/auth/channel/set");
        // Channel code "5" goes with this channel. The set request carries the user id, a
        // non-empty auth code and the client id configured for the local backend.
        assertEquals("5", set.param("channelCode"));
        assertEquals(gamesPlayerID, set.param("googleUserId"));
        assertFalse(set.param("googleAuthCode").isEmpty());
        assertEquals("local-google-client-id", set.param("googleClientId"));
        // Connecting also writes the log with codes 1000 and 1, whose NumberOfSessions must be
        // positive.
        assertTrue(awaitLog(1000, 1).getJSONObject("I_LogDes").getInt("NumberOfSessions") > 0);

        AtomicReference<net.zalvovan.Result> disconnected = new AtomicReference<>();
        // A successful disconnect leaves no channel id for "GooglePlus".
        Session.getInstance().disconnectFromChannel("GooglePlus", disconnected::set);
        await(() -> disconnected.get() != null);
        assertTrue(disconnected.get().toString(), disconnected.get().isSuccess());
        assertNull(Session.getInstance().getChannelID("GooglePlus"));
    }

    /** The channel answers a cancelled sign-in itself; the session must still take the next connect. */
    @Test
    public void aCancelledSignInIsReportedAndTheNextConnectIsTaken() throws Exception {
        rule.signIn();
        Activity activity = rule.activity;
        AtomicReference<net.zalvovan.Result> cancelled = new AtomicReference<>();
        Session.getInstance().connectToChannel("GooglePlus", (result, options) -> cancelled.set(result));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The cancel comes with a null data intent, and the channel answers it with code 131073.
        // The connect that follows must still succeed, so the cancel may not leave a pending
        // request behind.
        Session.getInstance().onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        await(() -> cancelled.get() != null);
        assertEquals(131073, cancelled.get().getCode());

        assertFalse(connect(activity).isEmpty());
    }

    @Test
    public void theNextStartSignsTheGoogleChannelInWithoutTheSignInScreen() throws Exception {
        rule.signIn();
        String gamesPlayerID = connect(rule.activity);

        // The cached client is cleared before the restart, so the restart has to build a new
        // client for its new activity.
        newProcess();
        AtomicReference<Object[]> channelSignIn = new AtomicReference<>();
        Activity activity = SignedInSession.restart((result, channel) -> channelSignIn.set(new Object[] {result, channel}));

        await(() -> channelSignIn.get() != null);
        assertTrue(channelSignIn.get()[0].toString(), ((net.zalvovan.Result) channelSignIn.get()[0]).isSuccess());
        assertEquals(Channel.GooglePlus, channelSignIn.get()[1]);
        assertEquals(gamesPlayerID, Session.getInstance().getChannelID("GooglePlus"));
        // No activity was started for result, so the channel signed in without showing the sign-in
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void authenticateSignsInOnTheSignInScreenAndTheProfileIsTheGamesPlayer() throws Exception {
        rule.signIn();
        Activity activity = rule.activity;

        AtomicReference<Result> authenticated = new AtomicReference<>();
        // The facade reports through its own Result type in this package, unlike the
        // net.zalvovan.Result that the Session callbacks use.
        GooglePlus.authenticate(authenticated::set);
        signInOnTheSignInScreen(activity);
        await(() -> authenticated.get() != null);
        assertTrue(authenticated.get().toString(), authenticated.get().isSuccess());

        AtomicReference<GooglePlus.GooglePlusProfile> profile = new AtomicReference<>();
        GooglePlus.requestMyProfile((result, googlePlusProfile) -> profile.set(googlePlusProfile));
        await(() -> profile.get() != null);
        assertEquals(Session.getInstance().getPlayerID(), profile.get().getPlayerID());
        assertFalse(profile.get().getGooglePlusID().isEmpty());
        // Requesting the profile writes the log with codes 101 and 7, whose ChannelCode is "5".
        assertEquals("5", awaitLog(101, 7).getJSONObject("I_LogDes").getString("ChannelCode"));
    }
}
