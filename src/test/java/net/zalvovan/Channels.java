/*
 * Helpers for the channel tests. connect signs the rule's session in and connects one channel,
 * asserting success. playerLinkedTo makes another player directly on the back end, without the
 * SDK: it posts a sign-in and then a channel link over HTTP. A test can then meet a channel user
 * that another player already owns.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.zalvovan.backend.Backend;

import org.json.JSONObject;

/**
 * The social channels' tests: the signed-in player connects a channel through its stand-in, and other players of the
 * game are made the way another device makes them (a sign-in, then a channel link, on the back end's stand-in).
 */
final class Channels {
    private Channels() {
    }

    /** A signed-in session connected to the channel; the channel's stand-in signs its one user in. */
    static Session connect(SessionRule rule, Channel channel) {
        Session session = rule.signIn();
        Object[] connected = rule.await(done -> session.connectToChannel(channel, done::call));
        assertSuccess(connected);
        return session;
    }

    /** Another device signs in as a new player and links its user of the channel; returns that player's id. */
    static String playerLinkedTo(Channel channel, String channelUserKey) throws Exception {
        // A UUID with its hyphens removed, in upper case, gives a fresh 32-character hexadecimal
        // player id for each call; the device key keeps its hyphens.
        String playerId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String deviceKey = UUID.randomUUID().toString();
        JSONObject signIn = new JSONObject(post("/auth/signin", "deviceKey=" + deviceKey + "&playerId=" + playerId,
                null));
        // The game token from the sign-in response goes with the channel link that follows.
        String gameToken = signIn.getJSONObject("resultData").getString("gameToken");
        // The channel user key travels in the NMChannelUserID header as a one-entry JSON object
        // that maps the channel code to the key.
        JSONObject linked = new JSONObject(post("/auth/channel/set", "channelCode=" + channel.getChannelCode()
                + "&gameToken=" + gameToken + "&playerId=" + playerId + "&deviceKey=" + deviceKey,
                new JSONObject().put(channel.getChannelCode(), channelUserKey).toString()));
        // Success is read from the body's resultCode, 200, and the whole response is the failure
        // message.
        assertEquals(linked.toString(), 200, linked.getInt("resultCode"));
        return playerId;
    }

    /**
     * Sends the form body and returns the response body as UTF-8 text; setDoOutput makes this a
     * POST. The header is set only when channel user ids are given, and an HTTP error status makes
     * getInputStream throw, which fails the test.
     */
    private static String post(String path, String form, String channelUserIds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (channelUserIds != null) {
            connection.setRequestProperty("NMChannelUserID", channelUserIds);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
