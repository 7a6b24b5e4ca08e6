/*
 * Tests the GooglePlus channel: the connected session's own profile, the recently-played-with list
 * split by whether each person has a linked player, and that connecting keeps the advertising ID
 * and the limit-ad-tracking flag. Static setters on Players and AdvertisingIdClient seed the data
 * the SDK reads. Each test then waits through the SessionRule for either a listener answer or a
 * session state.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;

import java.util.Arrays;
import java.util.List;

import net.zalvovan.GooglePlus.GooglePlusProfile;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    @Test
    public void myProfileIsTheConnectedGamesPlayer() {
        Session session = Channels.connect(rule, Channel.GooglePlus);

        Object[] answer = rule.await(done -> GooglePlus.requestMyProfile(done::call));

        assertSuccess(answer);
        GooglePlusProfile profile = (GooglePlusProfile) answer[1];
        assertEquals(session.getChannelID(Channel.GooglePlus), profile.getGooglePlusID());
        assertEquals(session.getPlayerID(), profile.getPlayerID());
    }

    @Test
    public void recentlyPlayedWithAreSplitIntoPlayersAndNonPlayers() throws Exception {
        Channels.connect(rule, Channel.GooglePlus);
        String ginaPlayerID = Channels.playerLinkedTo(Channel.GooglePlus, "g-gina");
        // Gina is linked to a player before the list is set, and Otto is not. Gina should
        // therefore come back in answer[1], the players, and Otto in answer[2], the others.
        Players.setRecentlyPlayedWith(Arrays.asList(new Player("g-gina", "Gina", null), new Player("g-otto", "Otto", null)));

        Object[] answer = rule.await(done -> GooglePlus.requestFriends(done::call));

        assertSuccess(answer);
        List<?> players = (List<?>) answer[1];
        List<?> others = (List<?>) answer[2];
        assertEquals(1, players.size());
        assertEquals("g-gina", ((GooglePlusProfile) players.get(0)).getGooglePlusID());
        assertEquals(ginaPlayerID, ((GooglePlusProfile) players.get(0)).getPlayerID());
        // The name given to Player comes back as the profile's nickname.
        assertEquals("Gina", ((GooglePlusProfile) players.get(0)).getNickname());
        assertEquals(1, others.size());
        assertEquals("g-otto", ((GooglePlusProfile) others.get(0)).getGooglePlusID());
    }

    @Test
    public void sessionKeepsTheAdvertisingIdAndTheLimitAdTrackingFlag() throws Exception {
        // The flag is set before connecting so that the session finds it when it reads the
        // advertising info.
        AdvertisingIdClient.setLimitAdTrackingEnabled(rule.activity, true);
        Channels.connect(rule, Channel.GooglePlus);
        String advertisingID = AdvertisingIdClient.getAdvertisingIdInfo(rule.activity).getId();

        // The session may store the advertising ID only after connect returns. The test polls
        // until the session holds the same ID before it checks the stored flag.
        rule.until(() -> advertisingID.equals(SessionImpl.getInstance().getPlatformADID()));

        assertTrue(SessionDataManager.getIsLimitAdTrackingEnabled(rule.activity));
    }
}
