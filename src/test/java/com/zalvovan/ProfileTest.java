/*
 * Exercises the Profile API on a signed-in session and checks the outcome from three sides: the
 * requests the back end recorded (through lastCall), the game logs it received (through awaitLog),
 * and what Profile's listeners were given. Profile is driven two ways: through its direct methods,
 * and through Profile.execute with an action constant and a parameter map. requestMyTag and setTag
 * make the callback-based direct calls blocking. Each stores the callback's value in an
 * AtomicReference and runs the main looper with await until the value is set. The execute helper
 * needs the test to have installed a ProfileListener that appends to the shared received list, and
 * it handles one action at a time.
 */
package com.zalvovan;

import static com.zalvovan.SignedInSession.await;
import static com.zalvovan.SignedInSession.awaitLog;
import static com.zalvovan.SignedInSession.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Session;
import net.zalvovan.backend.ProfileEndpoints;
import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.SessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Fails the test at once if the listener gets an unsuccessful result. A successful answer with
     * a null tag list would leave tags unset, so await would keep waiting.
     */
    private static List<String> requestMyTag(String characterID) {
        AtomicReference<List<String>> tags = new AtomicReference<>();
        Profile.RequestMyTagListener listener = (result, tagList) -> {
            assertTrue(result.toString(), result.isSuccess());
            tags.set(tagList);
        };
        // A null characterID selects the overload without a character id. The test below shows
        // that this overload's request sends the id last given to Profile.setCharacterID as the
        // NMCharacterID header.
        if (characterID == null) {
            Profile.requestMyTag(listener);
        } else {
            Profile.requestMyTag(characterID, listener);
        }
        await(() -> tags.get() != null);
        return tags.get();
    }

    /**
     * Adapts the Result callback with set::set, so the first result received ends the wait. That
     * result must be a success.
     */
    private static void setTag(String tag, String characterID) {
        AtomicReference<Result> set = new AtomicReference<>();
        if (characterID == null) {
            Profile.setTag(tag, set::set);
        } else {
            Profile.setTag(tag, characterID, set::set);
        }
        await(() -> set.get() != null);
        assertTrue(set.get().toString(), set.get().isSuccess());
    }

    /**
     * A set character id goes out both as the NMCharacterID header of later tag requests and as
     * I_NMCharacterID in game logs. Once the id is cleared with null, the header is still sent but
     * empty, while the log field is left out entirely.
     */
    @Test
    public void characterIdGoesOnLaterRequestsAndLogsUntilCleared() throws Exception {
        SignedInSession.start();

        Profile.setCharacterID("knight-7");
        requestMyTag(null);
        assertEquals("knight-7", lastCall("/gateway/tag/get").header("NMCharacterID"));
        // Detail ids 1 and 2 keep the two log entries apart. awaitLog returns the newest entry
        // with matching ids, so the second check can't read the first entry.
        LogImpl.getInstance().sendGameLog(900, 1, "0", null);
        assertEquals("knight-7", awaitLog(900, 1).getString("I_NMCharacterID"));

        Profile.setCharacterID(null);
        requestMyTag(null);
        assertEquals("", lastCall("/gateway/tag/get").header("NMCharacterID"));
        LogImpl.getInstance().sendGameLog(900, 2, "0", null);
        assertFalse(awaitLog(900, 2).has("I_NMCharacterID"));
    }

    @Test
    public void aNewSessionDropsTheCharacterId() throws Exception {
        Activity activity = SignedInSession.start();
        Profile.setCharacterID("knight-7");

        // Creating the session again on the same activity drops the character id. The tag request
        // is made only once the new session reports INITIALIZED, so it goes through that session.
        assertTrue(Session.createSession(activity));
        await(() -> SessionImpl.getInstance().getStatus() == SessionImpl.SessionStatus.INITIALIZED);

        requestMyTag(null);
        assertEquals("", lastCall("/gateway/tag/get").header("NMCharacterID"));
    }

    /**
     * Player tags and character tags are kept apart: "vip", set without a character, is the only
     * tag read back for the player, and "guild-master" is the only one read back for knight-7.
     */
    @Test
    public void tagsOfThePlayerAndOfACharacterAreSetAndReadBack() throws Exception {
        SignedInSession.start();

        setTag("vip", null);
        setTag("guild-master", "knight-7");

        assertEquals(Collections.singletonList("vip"), requestMyTag(null));
        assertEquals(Collections.singletonList("guild-master"), requestMyTag("knight-7"));
    }

    /**
     * Each entry is {action, map} as the ProfileListener received them. The list is synchronized
     * so that the listener can add from any thread while the test polls it.
     */
    private final List<Object[]> received = Collections.synchronizedList(new ArrayList<>());

    /** Runs Profile.execute and returns the map its ProfileListener receives for that action. */
    private Map<String, Object> execute(int action, Object... keysAndValues) {
        // Cleared first, so that an answer left from an earlier action isn't taken for this one.
        // Profile.execute must return 1 for the action to count as started.
        received.clear();
        assertEquals(1, Profile.execute(action, map(keysAndValues)));
        await(() -> !received.isEmpty());
        // Only the first entry is used, and it must belong to this action.
        assertEquals(action, received.get(0)[0]);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) received.get(0)[1];
        return map;
    }

    /**
     * Pairs alternate key and value. For example, map("tag", "vip", "characterId", "knight-7")
     * gives two entries. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void actionsOneToFourSetTheCharacterAndItsTags() throws Exception {
        SignedInSession.start();
        Profile.setProfileListener((action, map) -> received.add(new Object[] {action, map}));

        // SET_CHARACTER_ID and REMOVE_CHARACTER_ID are checked only by their return value, with no
        // listener answer awaited. SET_TAG and GET_TAG answer through the listener, under the keys
        // "result" and "tagList".
        assertEquals(1, Profile.execute(Profile.Action.SET_CHARACTER_ID, map("characterId", "knight-7")));
        Map<String, Object> set = execute(Profile.Action.SET_TAG, "tag", "vip", "characterId", "knight-7");
        assertTrue(((Result) set.get("result")).isSuccess());
        assertEquals("knight-7", lastCall("/gateway/tag/client/set").header("NMCharacterID"));

        assertEquals(1, Profile.execute(Profile.Action.REMOVE_CHARACTER_ID, null));
        // The characterId parameter selects whose tags are read, independently of the header.
        // After REMOVE_CHARACTER_ID (which accepts a null map) the header is empty, yet knight-7's
        // "vip" still comes back.
        Map<String, Object> got = execute(Profile.Action.GET_TAG, "characterId", "knight-7");
        assertEquals(Collections.singletonList("vip"), got.get("tagList"));
        assertEquals("", lastCall("/gateway/tag/get").header("NMCharacterID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void actionsFiveToEightAnswerFromTheServerAndThenFromTheLocalCache() throws Exception {
        SignedInSession.start();
        String playerId = SessionImpl.getInstance().getPlayerID();
        // Seeds a character, its guild with one member, and an extra entry under the game code.
        // The GET actions below read these first from the server and then from the local copy.
        ProfileEndpoints.putCharacter("mherosgb", map("playerId", playerId, "worldId", "w1", "characterId", "knight-7",
                "profileName", "Knight", "lv", 12, "guildSummary", map("guildId", "dragons", "guildName", "Dragons")));
        ProfileEndpoints.putGuild("mherosgb", map("guildId", "dragons", "worldId", "w1", "name", "Dragons", "lv", 3,
                "members", List.of(map("playerId", playerId, "characterId", "knight-7", "authority", "master"))));
        ProfileEndpoints.putExtra("mherosgb", map("extraKey", "event_banner", "worldId", "w1", "extraInfo", "spring"));
        Profile.setProfileListener((action, map) -> received.add(new Object[] {action, map}));

        // The false pass must run first. The server answers it hands on are what fill the local
        // copy that the true pass reads.
        for (boolean cache : new boolean[] {false, true}) {
            Map<String, Object> character = execute(Profile.Action.GET_CHARACTER, "playerId", playerId, "cache", cache);
            if (cache) {
                // The local copy is written after the server's answer was handed on; wait for it.
                long end = System.currentTimeMillis() + 5000;
                while (((List<?>) character.get("resultData")).isEmpty()) {
                    assertTrue("not cached", System.currentTimeMillis() < end);
                    character = execute(Profile.Action.GET_CHARACTER, "playerId", playerId, "cache", cache);
                }
            } else {
                assertTrue(((Result) character.get("result")).isSuccess());
            }
            // GET_CHARACTER answers with a list of characters under resultData. GET_GUILD,
            // GET_GUILD_MEMBERS and GET_EXTRA each answer with a single map.
            Map<String, Object> knight = ((List<Map<String, Object>>) character.get("resultData")).get(0);
            assertEquals("Knight", knight.get("profileName"));
            assertEquals(12, knight.get("lv"));
            assertEquals("Dragons", ((Map<String, Object>) knight.get("guildSummary")).get("guildName"));

            Map<String, Object> guild = (Map<String, Object>) execute(Profile.Action.GET_GUILD,
                    "guildId", "dragons", "worldId", "w1", "cache", cache).get("resultData");
            assertEquals("Dragons", guild.get("name"));
            assertEquals(3, guild.get("lv"));

            Map<String, Object> withMembers = (Map<String, Object>) execute(Profile.Action.GET_GUILD_MEMBERS,
                    "guildId", "dragons", "worldId", "w1", "cache", cache).get("resultData");
            Map<String, Object> member = ((List<Map<String, Object>>) withMembers.get("members")).get(0);
            assertEquals("master", member.get("authority"));

            Map<String, Object> extra = (Map<String, Object>) execute(Profile.Action.GET_EXTRA,
                    "extraKey", "event_banner", "worldId", "w1", "cache", cache).get("resultData");
            assertEquals("spring", extra.get("extraInfo"));
        }
    }
}
