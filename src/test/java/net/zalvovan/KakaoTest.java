/*
 * Drives the Kakao facade over a session connected to the Kakao channel through Channels.connect.
 * Friend lists are set on the Kakao library class, and one friend is linked to a player. Each
 * request passes done::call to rule.await, which hands back the callback's arguments as an array:
 * the Result first, then the data. For friends, the data is the players list followed by the
 * non-players list. Story posting goes through a separate activity that the test builds itself
 * from the intent the call fired, and unregistering is checked through the session's channel ID
 * and the access token.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Kakao.KakaoProfile;
import net.zalvovan.impl.KakaoImpl;
import net.zalvovan.impl.ThirdPartyPostStoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old Kakao API's channel (net.zalvovan.Kakao). */
@RunWith(RobolectricTestRunner.class)
public class KakaoTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /**
     * Builds one friend entry with the user_id and nickname keys the friend arrays carry.
     */
    private static JSONObject friend(long userID, String nickname) throws Exception {
        return new JSONObject().put("user_id", userID).put("nickname", nickname);
    }

    /**
     * Reads the Kakao IDs of a profile list in list order, so the assertions check both membership
     * and order.
     */
    private static List<String> kakaoIDs(Object profiles) {
        List<String> ids = new ArrayList<>();
        for (Object profile : (List<?>) profiles) {
            ids.add(((KakaoProfile) profile).getKakaoID());
        }
        return ids;
    }

    /** Kim (1001) plays as the returned player; Lee (1002) has the app but no player; Park (2001) has no app. */
    private static String friendsKimWhoPlaysLeeAndPark() throws Exception {
        // The first array holds friends with the app (Kim, Lee) and the second holds friends
        // without it (Park). Only Kim, ID 1001, is then linked to a player, whose ID is returned.
        com.kakao.api.Kakao.setFriends(new JSONArray().put(friend(1001, "Kim")).put(friend(1002, "Lee")),
                new JSONArray().put(friend(2001, "Park")));
        return Channels.playerLinkedTo(Channel.Kakao, "1001");
    }

    @Test
    public void myProfileIsTheConnectedUser() {
        Session session = Channels.connect(rule, Channel.Kakao);

        Object[] answer = rule.await(done -> Kakao.requestMyProfile(done::call));

        assertSuccess(answer);
        KakaoProfile profile = (KakaoProfile) answer[1];
        // The profile ties together the session's Kakao channel ID and its player ID.
        assertEquals(session.getChannelID(Channel.Kakao), profile.getKakaoID());
        assertEquals(session.getPlayerID(), profile.getPlayerID());
    }

    @Test
    public void friendsAreSplitIntoPlayersAndNonPlayers() throws Exception {
        Channels.connect(rule, Channel.Kakao);
        String kimPlayerID = friendsKimWhoPlaysLeeAndPark();

        Object[] answer = rule.await(done -> Kakao.requestFriends(done::call));

        assertSuccess(answer);
        // Only the friend linked to a player lands in the players list, and that entry carries the
        // linked player's ID.
        assertEquals(Collections.singletonList("1001"), kakaoIDs(answer[1]));
        assertEquals(kimPlayerID, ((KakaoProfile) ((List<?>) answer[1]).get(0)).getPlayerID());
        // The non-players list puts Park, who has no app, before Lee, who has the app but no
        // player.
        assertEquals(Arrays.asList("2001", "1002"), kakaoIDs(answer[2]));
    }

    @Test
    public void linkMessageGoesToAFriendWithAndWithoutAnImage() throws Exception {
        Channels.connect(rule, Channel.Kakao);
        friendsKimWhoPlaysLeeAndPark();
        // Index 2 is the non-players list, and its first entry is Park.
        KakaoProfile park = (KakaoProfile) ((List<?>) rule.await(done -> Kakao.requestFriends(done::call))[2]).get(0);
        String executeUrl = "mherosgb://stage/3";

        // The first message goes without an image and with one execute parameter; the second goes
        // with an 8x8 bitmap and no parameters.
        assertSuccess(rule.await(done -> Kakao.sendMessage(park, "invite", executeUrl,
                Collections.singletonMap("stage", "3"), done::call)));
        assertSuccess(rule.await(done -> Kakao.sendMessage(park, "invite",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), executeUrl, null, done::call)));
    }

    @Test
    public void storyIsPostedFromThirdPartyPostStoryActivity() {
        Channels.connect(rule, Channel.Kakao);
        // Holds the Result the posting callback hands over, so the test thread can poll it.
        AtomicReference<Result> posted = new AtomicReference<>();

        Kakao.postStory(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), "Stage 3 cleared",
                "mherosgb://stage/3", posted::set);
        // postStory does not post by itself. It starts an activity, which the test waits for and
        // then builds from that same intent.
        rule.until(() -> shadowOf(rule.activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(rule.activity).getNextStartedActivity();
        assertEquals(ThirdPartyPostStoryActivity.class.getName(), started.getComponent().getClassName());
        ThirdPartyPostStoryActivity story = Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, started)
                .setup().get();
        // Posting from the activity is what fires the callback. Code 0 is success, and the
        // activity is finishing afterwards.
        story.postStory();
        rule.until(() -> posted.get() != null);

        assertEquals(posted.get().toString(), 0, posted.get().getCode());
        assertTrue(story.isFinishing());
    }

    @Test
    public void unregisterUnlinksTheKakaoUser() {
        Session session = Channels.connect(rule, Channel.Kakao);

        assertSuccess(rule.await(done -> Kakao.unregister(done::call)));

        // Unregistering clears the Kakao channel ID from the session.
        assertEquals(null, session.getChannelID(Channel.Kakao));
        // a login screen the user cancels then isn't opened again
        session.onActivityResult(17797, Activity.RESULT_CANCELED, null);
        // Runs the work the result handling posted to the main looper before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, KakaoImpl.getInstance().getAccessToken());
    }
}
