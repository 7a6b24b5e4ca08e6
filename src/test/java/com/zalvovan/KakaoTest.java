/*
 * Tests the Kakao channel through Session and the Kakao facade: connecting by name, signing in by
 * itself on restart, posting a story, profiles, friend lists, messages and unregistering. connect
 * waits for the callback and returns the channel id, and awaitValue waits on an AtomicReference
 * that a callback fills. The friend test creates a second player on another device by sending raw
 * form requests straight to the auth server, so that exactly one friend has a player. Backend
 * parameters are checked with lastCall and logs by their two codes with awaitLog.
 */
package com.zalvovan;

import static com.zalvovan.SignedInSession.await;
import static com.zalvovan.SignedInSession.awaitLog;
import static com.zalvovan.SignedInSession.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameAPI;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Channel;
import net.zalvovan.Session;
import net.zalvovan.SessionRule;
import net.zalvovan.backend.Backend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Kakao channel of the newer generation (kakao.KakaoImplVer2) and the Kakao facade, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class KakaoTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /** Connects the signed-in player to Kakao by name, as the game does; returns the Kakao user's channel id. */
    private static String connect() throws Exception {
        AtomicReference<net.zalvovan.Result> connected = new AtomicReference<>();
        // No screen has to be driven here: the connect finishes and calls back by itself.
        Session.getInstance().connectToChannel("Kakao", (result, options) -> connected.set(result));
        await(() -> connected.get() != null);
        assertTrue(connected.get().toString(), connected.get().isSuccess());
        return Session.getInstance().getChannelID("Kakao");
    }

    /**
     * awaitValue waits for the first non-null value, so every callback it is used with is expected
     * to set its reference once.
     */
    private static <T> T awaitValue(AtomicReference<T> value) {
        await(() -> value.get() != null);
        return value.get();
    }

    @Test
    public void connectLooksTheKakaoUserUpAndSetsItOnThePlayerThenDisconnectSignsOut() throws Exception {
        rule.signIn();

        String kakaoID = connect();

        assertNotNull(kakaoID);
        assertEquals(kakaoID, lastCall("/auth/channel/get").param("channelUserKey"));
        Backend.Call set = lastCall("/auth/channel/set");
        // Channel code "2" goes with this channel. The set request carries the player, the Kakao
        // user id, the access token and the app key.
        assertEquals("2", set.param("channelCode"));
        assertEquals(Session.getInstance().getPlayerID(), set.param("targetPlayerId"));
        assertEquals(kakaoID, set.param("kakao_user_id"));
        assertEquals(Kakao.getAccessToken(), set.param("kakao_access_token"));
        assertEquals("mherosgb.kakao.appkey", set.param("kakao_client_id"));

        AtomicReference<net.zalvovan.Result> disconnected = new AtomicReference<>();
        Session.getInstance().disconnectFromChannel("Kakao", disconnected::set);
        assertTrue(awaitValue(disconnected).toString(), disconnected.get().isSuccess());
        assertNull(Session.getInstance().getChannelID("Kakao"));
        // Disconnecting clears the access token as well as the channel id.
        assertNull(Kakao.getAccessToken());
    }

    @Test
    public void theNextStartSignsTheKakaoChannelInByItself() throws Exception {
        rule.signIn();
        String kakaoID = connect();

        AtomicReference<Object[]> channelSignIn = new AtomicReference<>();
        // Unlike the Google test, there is no process reset before the restart. The listener must
        // report a successful sign-in for Channel.Kakao with the same user id.
        SignedInSession.restart((result, channel) -> channelSignIn.set(new Object[] {result, channel}));

        awaitValue(channelSignIn);
        assertTrue(channelSignIn.get()[0].toString(), ((net.zalvovan.Result) channelSignIn.get()[0]).isSuccess());
        assertEquals(Channel.Kakao, channelSignIn.get()[1]);
        assertEquals(kakaoID, Session.getInstance().getChannelID("Kakao"));
    }

    @Test
    public void storyAndProfilesOfTheConnectedUser() throws Exception {
        rule.signIn();
        String kakaoID = connect();

        AtomicReference<Result> posted = new AtomicReference<>();
        // Posting the story writes the log with codes 101 and 3, whose ChannelCode is "2".
        Kakao.postStory("33", "a new hero", posted::set);
        assertTrue(awaitValue(posted).toString(), posted.get().isSuccess());
        assertEquals("2", awaitLog(101, 3).getJSONObject("I_LogDes").getString("ChannelCode"));

        AtomicReference<Kakao.KakaoProfile> me = new AtomicReference<>();
        Kakao.requestMyProfile((result, profile) -> me.set(profile));
        assertEquals(kakaoID, awaitValue(me).getKakaoID());
        assertEquals(Session.getInstance().getPlayerID(), me.get().getPlayerID());
        // This only waits for the profile log with codes 101 and 7 to exist.
        awaitLog(101, 7);

        AtomicReference<Kakao.KakaoProfile> talk = new AtomicReference<>();
        Kakao.requestTalkProfile((result, profile) -> talk.set(profile));
        assertNotNull(awaitValue(talk).getKakaoTalkProfile());
        // The talk profile is expected to have the same nickname as the game profile.
        assertEquals(me.get().getNickname(), talk.get().getNickname());
    }

    @Test
    public void friendsAreSplitIntoPlayersAndInvitableOnesAndGetMessages() throws Exception {
        rule.signIn();
        connect();
        // Ann's service user id 7001 matches the player created on another device, while Bob's
        // 7002 has no player.
        String friendPlayer = playerOnAnotherDeviceLinkedToKakao(7001);
        GameAPI.setFriends(Arrays.asList(new FriendInfo(71, 7001, "Ann", null, true, true),
                new FriendInfo(72, 7002, "Bob", null, true, false)));

        AtomicReference<List<Kakao.KakaoProfile>[]> friends = new AtomicReference<>();
        // The callback gives two lists, app buddies and other buddies, stored as a raw List array.
        // Ann has to land alone in the first list with the friend's player id, and Bob alone in
        // the second.
        Kakao.requestFriends((result, appBuddies, buddies) -> friends.set(new List[] {appBuddies, buddies}));
        Kakao.KakaoProfile ann = awaitValue(friends)[0].get(0);
        assertEquals(1, friends.get()[0].size());
        assertEquals(friendPlayer, ann.getPlayerID());
        assertEquals("7002", friends.get()[1].get(0).getKakaoID());
        assertEquals(1, friends.get()[1].size());
        // Requesting friends writes the log with codes 101 and 1, which counts 1 in PlayBuddy_CNT.
        assertEquals(1, awaitLog(101, 1).getJSONObject("I_LogDes").getInt("PlayBuddy_CNT"));

        AtomicReference<Result> sent = new AtomicReference<>();
        // The message uses template id "1234" and one argument. Its log with codes 101 and 2 names
        // the receiver by Kakao id 7001, not by player id.
        Kakao.sendMessage(ann, "1234", Collections.singletonMap("name", "Ann"), sent::set);
        assertTrue(awaitValue(sent).toString(), sent.get().isSuccess());
        assertEquals("7001", awaitLog(101, 2).getJSONObject("I_LogDes").getString("ReceiverId"));

        AtomicReference<Result> sentImage = new AtomicReference<>();
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The overload with a bitmap sends the same message with a 2x2 image attached.
        Kakao.sendMessage(ann, "1234", image, Collections.singletonMap("name", "Ann"), sentImage::set);
        assertTrue(awaitValue(sentImage).toString(), sentImage.get().isSuccess());
    }

    @Test
    public void unregisterUnlinksTheKakaoUser() throws Exception {
        rule.signIn();
        connect();

        AtomicReference<Result> unregistered = new AtomicReference<>();
        // Unregistering removes the channel id and the access token, as a disconnect does.
        Kakao.unregister(unregistered::set);

        assertTrue(awaitValue(unregistered).toString(), unregistered.get().isSuccess());
        assertNull(Session.getInstance().getChannelID("Kakao"));
        assertNull(Kakao.getAccessToken());
    }

    /**
     * Another device's player, linked to the Kakao user of that service user id through the auth
     * server's own requests (sign-in, channel look-up, channel set).
     */
    private static String playerOnAnotherDeviceLinkedToKakao(long serviceUserId) throws Exception {
        // For id 7001 this gives the player "friend-7001" and the device key "device-7001". The
        // same common parameters go into every request.
        String auth = Backend.constant("authUrl");
        String player = "friend-" + serviceUserId;
        String common = "gameCode=mherosgb&deviceKey=device-" + serviceUserId + "&playerId=" + player;
        // Signing in returns the game token. The token and channel code "2" are appended for the
        // look-up and the set that follow.
        String token = request(auth + "/signin", common).getJSONObject("resultData").getString("gameToken");
        common += "&gameToken=" + token + "&channelCode=2";
        // The look-up is sent as a GET, and its answer is ignored. The set that follows links the
        // player and must answer resultCode 200.
        request(auth + "/channel/get?" + common + "&channelUserKey=" + serviceUserId, null);
        assertEquals(200, request(auth + "/channel/set", common + "&targetPlayerId=" + player).getInt("resultCode"));
        return player;
    }

    private static JSONObject request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With a form, setDoOutput makes HttpURLConnection send a POST with the form-encoded body
        // in UTF-8. Without one, the request stays a GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request. An error status makes getInputStream throw,
        // which fails the calling test.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
