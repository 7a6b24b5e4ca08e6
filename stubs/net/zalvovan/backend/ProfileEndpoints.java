// Stand-in for the SDK maker's back end: the profile gateway (gatewayUrl: player and character tags) and the profile
// API (profile_api_url: characters, guilds with their members, extra key-values), and the UDP latency ping
// (logLatencyPingDomain:logLatencyPingPort answers PING with PONG). Part of Backend; state in memory.
// Characters, guilds and extra values are what the game's servers write; a test hands them in (putCharacter,
// putGuild, putExtra). Tags are set by the signed-in player through the SDK.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.reply;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

public final class ProfileEndpoints {
    /** The constants keys these endpoints add to the GMC2 reply. */
    static final String[] CONSTANTS = {"gatewayUrl", "profile_api_url", "logLatencyPingDomain", "logLatencyPingPort"};
    static final String PROFILE_API_PATH = "/profileapi";

    /** appCode/playerId/characterId ("" for the player's own tags) -> tag codes. */
    private static final Map<String, Set<String>> tags = new LinkedHashMap<>();
    /** gameCode -> characters, guilds (with "members"), extra values, as handed in. */
    private static final Map<String, List<Map<String, Object>>> characters = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> guilds = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> extras = new LinkedHashMap<>();
    private static DatagramSocket pingSocket;
    private static Thread pingThread;

    private ProfileEndpoints() {
    }

    static void register() {
        Backend.route("/gateway/tag/client/set", ProfileEndpoints::setTag);
        Backend.route("/gateway/tag/get", ProfileEndpoints::getTag);
        Backend.route(PROFILE_API_PATH + "/profile/v4/get", ProfileEndpoints::characters);
        Backend.route(PROFILE_API_PATH + "/guild/get", call -> guild(call, false));
        Backend.route(PROFILE_API_PATH + "/guild/members/get", call -> guild(call, true));
        Backend.route(PROFILE_API_PATH + "/extrakv/get", ProfileEndpoints::extra);
    }

    static synchronized void reset() {
        tags.clear();
        characters.clear();
        guilds.clear();
        extras.clear();
    }

    /** A character of a game: playerId, worldId, characterId, profileName, lv, guildSummary and the other fields. */
    public static synchronized void putCharacter(String gameCode, Map<String, Object> character) {
        characters.computeIfAbsent(gameCode, k -> new ArrayList<>()).add(new LinkedHashMap<>(character));
    }

    /** A guild of a game: guildId, worldId, name, lv, ..., and "members" (a list of member maps). */
    public static synchronized void putGuild(String gameCode, Map<String, Object> guild) {
        guilds.computeIfAbsent(gameCode, k -> new ArrayList<>()).add(new LinkedHashMap<>(guild));
    }

    /** An extra value of a game: extraKey, worldId, extraInfo. */
    public static synchronized void putExtra(String gameCode, Map<String, Object> extra) {
        extras.computeIfAbsent(gameCode, k -> new ArrayList<>()).add(new LinkedHashMap<>(extra));
    }

    /** Listens for UDP pings on 127.0.0.1 at the given port (Backend.start gives it the latency port). */
    static synchronized void startPing(InetAddress address, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
        pingSocket = socket;
        pingThread = new Thread(() -> answerPings(socket), "backend-ping");
        pingThread.setDaemon(true);
        pingThread.start();
    }

    static synchronized void stopPing() {
        if (pingSocket != null) {
            pingSocket.close();
            pingSocket = null;
            // The port is free again once the thread blocked in receive has left it.
            try {
                pingThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void answerPings(DatagramSocket socket) {
        byte[] buffer = new byte[64];
        byte[] pong = "PONG".getBytes(StandardCharsets.UTF_8);
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("PING")) {
                    socket.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stopPing()
            }
        }
    }


    /** POST JSON appCode, tagCode, gameToken, playerId, characterId (optional), joinedCountryCode. */
    private static synchronized Reply setTag(Call call) {
        Map<String, String> body = Backend.flatJson(call.body);
        String playerId = body.getOrDefault("playerId", "");
        if (!AuthEndpoints.isSignedIn(body.getOrDefault("gameToken", ""), playerId)) {
            return reply(401, "gameToken is not valid for this playerId", null);
        }
        String tagCode = body.getOrDefault("tagCode", "");
        if (tagCode.isEmpty()) {
            return reply(400, "tagCode is required", null);
        }
        String key = body.getOrDefault("appCode", "") + "/" + playerId + "/" + body.getOrDefault("characterId", "");
        tags.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(tagCode);
        return reply(0, "OK", null);
    }

    /** GET appCode, playerId, characterId (optional): the tags set on that player or character. */
    private static synchronized Reply getTag(Call call) {
        if (call.param("playerId").isEmpty()) {
            return reply(400, "playerId is required", null);
        }
        String key = call.param("appCode") + "/" + call.param("playerId") + "/" + call.param("characterId");
        List<Object> data = new ArrayList<>();
        for (String tagCode : tags.getOrDefault(key, Set.of())) {
            data.add(obj("tagCode", tagCode));
        }
        return reply(0, "OK", data);
    }

    private static boolean matches(Map<String, Object> item, Map<String, String> body, String... keys) {
        for (String key : keys) {
            String wanted = body.get(key);
            if (wanted != null && !wanted.equals(String.valueOf(item.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> synced(Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.put("syncTime", System.currentTimeMillis());
        return copy;
    }

    /** POST JSON gameCode, playerId, worldId (optional), characterId (optional): the matching characters. */
    private static synchronized Reply characters(Call call) {
        Map<String, String> body = Backend.flatJson(call.body);
        if (body.getOrDefault("playerId", "").isEmpty()) {
            return reply(400, "playerId is required", null);
        }
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> character : characters.getOrDefault(body.get("gameCode"), List.of())) {
            if (matches(character, body, "playerId", "worldId", "characterId")) {
                data.add(synced(character));
            }
        }
        return reply(0, "OK", data);
    }

    /** POST JSON gameCode, guildId, worldId (optional): the guild, with its members when asked for them. */
    private static synchronized Reply guild(Call call, boolean withMembers) {
        Map<String, String> body = Backend.flatJson(call.body);
        for (Map<String, Object> guild : guilds.getOrDefault(body.get("gameCode"), List.of())) {
            if (matches(guild, body, "guildId", "worldId")) {
                Map<String, Object> data = synced(guild);
                if (!withMembers) {
                    data.remove("members");
                }
                return reply(0, "OK", data);
            }
        }
        return reply(404, "No guild " + body.get("guildId"), null);
    }

    /** POST JSON gameCode, extraKey, worldId (optional): the extra value. */
    private static synchronized Reply extra(Call call) {
        Map<String, String> body = Backend.flatJson(call.body);
        for (Map<String, Object> extra : extras.getOrDefault(body.get("gameCode"), List.of())) {
            if (matches(extra, body, "extraKey", "worldId")) {
                return reply(0, "OK", synced(extra));
            }
        }
        return reply(404, "No extra value " + body.get("extraKey"), null);
    }
}
