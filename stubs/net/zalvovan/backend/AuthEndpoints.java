// Stand-in for the SDK maker's back end: the auth server (authUrl) - sign-in, token refresh, channel links, OTP
// account copy and the channel-key to player lookup. Part of Backend; state in memory.
// The SDK makes up player ids and device keys itself; a sign-in registers a new player id for the device that sends
// it, and a known player id is only signed in from a device that holds it (its own, one that verified the player's
// OTP, or one that loaded it through a channel the player is linked to).
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

final class AuthEndpoints {
    /** Channel code -> the key under which a player's id on that channel is given (net.zalvovan.Channel). */
    static final Map<String, String> ID_KEYS = new HashMap<>();
    static final int OTP_FAILS_ALLOWED = 5;
    static final long OTP_RESTRICTION_MILLISECONDS = 10 * 60 * 1000;

    static {
        String[] codesAndKeys = {"0", "emailIdKey", "1", "facebookKey", "2", "kakaoTalkKey", "5", "googleKey",
            "6", "gameCenterKey", "7", "naverKey", "9", "qqKey", "10", "wechatKey", "11", "cosdkKey"};
        for (int i = 0; i < codesAndKeys.length; i += 2) {
            ID_KEYS.put(codesAndKeys[i], codesAndKeys[i + 1]);
        }
    }

    private static final class Player {
        final String id;
        final String region;
        final Map<String, String> channelIds = new LinkedHashMap<>();
        /** Device keys allowed to sign in as this player. */
        final Set<String> devices = new HashSet<>();
        /** Each copy of this player by OTP: time, gameCode, the copying player's id. */
        final List<Object[]> otpHistories = new ArrayList<>();
        int otpFails;
        long otpRetryTime;

        Player(String id, String region) {
            this.id = id;
            this.region = region;
        }

        Map<String, Object> json() {
            Map<String, Object> json = obj("playerId", id, "gameRegion", region, "joinedCountryCode", region,
                "statusCode", 0);
            json.putAll(channelIds);
            return json;
        }
    }

    private static final class Otp {
        final String playerId;
        final String gameCode;
        final long expires;

        Otp(String playerId, String gameCode, long expires) {
            this.playerId = playerId;
            this.gameCode = gameCode;
            this.expires = expires;
        }
    }

    private static final Map<String, Player> players = new HashMap<>();
    /** gameToken -> player id. */
    private static final Map<String, String> tokens = new HashMap<>();
    /** Device key -> its cipher keys: RC4 key, AES key, AES IV, HMAC key. */
    private static final Map<String, String[]> deviceKeys = new HashMap<>();
    /** deviceKey/channelCode -> the channel user id last looked up with /channel/get from that device. */
    private static final Map<String, String> lookedUp = new HashMap<>();
    private static final Map<String, Otp> otps = new HashMap<>();

    private AuthEndpoints() {
    }

    static void register() {
        Backend.route("/auth/signin", AuthEndpoints::signIn);
        Backend.route("/auth/refresh", AuthEndpoints::refresh);
        Backend.route("/auth/channel/get", AuthEndpoints::channelGet);
        Backend.route("/auth/channel/set", AuthEndpoints::channelSet);
        Backend.route("/auth/otp/issue", AuthEndpoints::otpIssue);
        Backend.route("/auth/otp", AuthEndpoints::otpInfo);
        Backend.route("/auth/otp/verify", AuthEndpoints::otpVerify);
        Backend.route("/auth/profiles", AuthEndpoints::profiles);
    }

    static synchronized void reset() {
        players.clear();
        tokens.clear();
        deviceKeys.clear();
        lookedUp.clear();
        otps.clear();
    }

    /** POST deviceKey, gameCode, playerId, nmDeviceKey, countryCode: a game token and the device's cipher keys. */
    private static synchronized Reply signIn(Call call) {
        String deviceKey = call.param("deviceKey");
        String playerId = call.param("playerId");
        if (deviceKey.isEmpty() || playerId.isEmpty()) {
            return result(400, "deviceKey and playerId are required", null);
        }
        Player player = players.get(playerId);
        if (player == null) {
            String country = call.param("countryCode");
            player = new Player(playerId, country.isEmpty() ? Backend.country() : country);
            player.devices.add(deviceKey);
            players.put(playerId, player);
        } else if (!player.devices.contains(deviceKey)) {
            return result(403, "This device has no right to player " + playerId
                + "; copy it with an OTP or load it through a linked channel", null);
        }
        String gameToken = Backend.randomHex(16);
        tokens.put(gameToken, playerId);
        String[] keys = deviceKeys.computeIfAbsent(deviceKey, k -> new String[] {Backend.randomHex(5),
            Backend.randomHex(16), Backend.randomHex(16), Backend.randomHex(32)});
        Map<String, Object> cipherKeyList = obj("keyInfos", List.of(
            obj("cipherType", "RC4_40", "secretKey", keys[0], "aesInitVec", ""),
            obj("cipherType", "AES_128_CBC", "secretKey", keys[1], "aesInitVec", keys[2])));
        Map<String, Object> hmacInfoList = obj("hmacInfos", List.of(obj("hmacType", "HMAC_SHA256", "secretKey", keys[3])));
        return Reply.json(obj("resultCode", 200, "resultMessage", "OK", "resultData", obj("gameToken", gameToken,
            "cipherKeyList", cipherKeyList, "hmacInfoList", hmacInfoList), "player", player.json()));
    }

    /** GET gameToken, gameCode, playerId, deviceKey: keeps the token. */
    private static synchronized Reply refresh(Call call) {
        Player player = signedIn(call);
        return player == null ? notSignedIn(false) : result(200, "OK", obj("gameToken", call.param("gameToken")));
    }

    /**
     * GET gameToken, gameCode, playerId, channelCode, channelUserKey, deviceKey: what the player holds on that channel
     * (type "playerId") and, when the channel user is linked to a player, that player (type "channelUserKey").
     */
    private static synchronized Reply channelGet(Call call) {
        Player player = signedIn(call);
        String idKey = ID_KEYS.get(call.param("channelCode"));
        String channelUserKey = call.param("channelUserKey");
        if (player == null || idKey == null || channelUserKey.isEmpty()) {
            return player == null ? notSignedIn(true) : channelResult(400, "Unknown channelCode or no channelUserKey", null);
        }
        lookedUp.put(call.param("deviceKey") + "/" + call.param("channelCode"), channelUserKey);
        List<Object> data = new ArrayList<>();
        data.add(obj("type", "playerId", "player", player.json()));
        Player owner = owner(idKey, channelUserKey);
        if (owner != null) {
            data.add(obj("type", "channelUserKey", "player", obj("playerId", owner.id, "gameRegion", owner.region)));
        }
        return channelResult(200, "OK", data);
    }

    /**
     * POST channelCode, gameToken, gameCode, playerId, deviceKey, targetPlayerId, nmDeviceKey and the channel's token
     * fields. With targetPlayerId the signed-in player, links the device's channel user to it (taking it from any
     * other player). With another player, that player must hold the channel user: the device may then sign in as it.
     * The channel user is the one the NMChannelUserID header names for the channel (the device's signed-in channel
     * id), else the one the device last looked up; for the own-ID channel, the account of the PublicToken sent.
     */
    private static synchronized Reply channelSet(Call call) {
        Player player = signedIn(call);
        String channelCode = call.param("channelCode");
        String idKey = ID_KEYS.get(channelCode);
        if (player == null || idKey == null) {
            return player == null ? notSignedIn(true) : channelResult(400, "Unknown channelCode", null);
        }
        String channelUserKey = Backend.flatJson(call.header("NMChannelUserID")).getOrDefault(channelCode, "");
        if (channelUserKey.isEmpty()) {
            channelUserKey = lookedUp.getOrDefault(call.param("deviceKey") + "/" + channelCode, "");
        }
        String ownIdAccount = OwnIdEndpoints.accountOf(call.param("channelAccessToken"));
        if (channelCode.equals("0") && ownIdAccount != null) {
            channelUserKey = ownIdAccount;
        }
        if (channelUserKey.isEmpty()) {
            return channelResult(400, "No channel user known for this device on channel " + channelCode, null);
        }
        Player owner = owner(idKey, channelUserKey);
        String targetId = call.param("targetPlayerId").isEmpty() ? player.id : call.param("targetPlayerId");
        if (targetId.equals(player.id)) {
            if (owner != null) {
                owner.channelIds.remove(idKey);
            }
            player.channelIds.put(idKey, channelUserKey);
            return channelResult(200, "OK", obj("player", player.json()));
        }
        if (owner == null || !owner.id.equals(targetId)) {
            return channelResult(403, "Player " + targetId + " is not linked to that channel user", null);
        }
        owner.devices.add(call.param("deviceKey"));
        return channelResult(200, "OK", obj("player", owner.json()));
    }

    /**
     * POST gameCode, playerId, channelCode (optional), channelKeys (comma list), gameToken: the players linked to
     * those channel user ids (or having those player ids), with their channel ids.
     */
    private static synchronized Reply profiles(Call call) {
        if (signedIn(call) == null) {
            return notSignedIn(false);
        }
        String idKey = ID_KEYS.get(call.param("channelCode"));
        List<Object> found = new ArrayList<>();
        for (String channelKey : call.param("channelKeys").split(",")) {
            String key = channelKey.trim();
            for (Player player : players.values()) {
                boolean linked = idKey == null ? player.channelIds.containsValue(key) : key.equals(player.channelIds.get(idKey));
                Map<String, Object> json = player.json();
                if (!key.isEmpty() && (linked || player.id.equals(key)) && !found.contains(json)) {
                    found.add(json);
                }
            }
        }
        return result(200, "OK", obj("count", found.size(), "players", found));
    }

    /** POST playerId, deviceKey, gameCode, gameToken, otpLength, otpLifeCycle (s), includeHistories, period (days). */
    private static synchronized Reply otpIssue(Call call) {
        Player player = signedIn(call);
        if (player == null) {
            return notSignedIn(false);
        }
        int length = Math.max(8, Math.min(16, number(call.param("otpLength"), 8)));
        long expires = System.currentTimeMillis() + 1000L * number(call.param("otpLifeCycle"), 180);
        otps.values().removeIf(otp -> otp.playerId.equals(player.id));
        String code = Backend.randomCode(length);
        while (otps.containsKey(code)) {
            code = Backend.randomCode(length);
        }
        otps.put(code, new Otp(player.id, call.param("gameCode"), expires));
        return result(200, "OK", obj("otpCode", code, "expireDate", Backend.date(expires),
            "otpAuthenticationHistories", histories(player, call)));
    }

    /** POST playerId, deviceKey, gameCode, gameToken, otpCode, includeHistories, period: whose code it is. */
    private static synchronized Reply otpInfo(Call call) {
        Player player = signedIn(call);
        Object checked = player == null ? notSignedIn(false) : checkOtp(call, player);
        if (checked instanceof Reply) {
            return (Reply) checked;
        }
        Player owner = players.get(((Otp) checked).playerId);
        return result(200, "OK", obj("playerId", owner.id, "gameRegion", owner.region,
            "otpAuthenticationHistories", histories(owner, call)));
    }

    /** POST playerId, deviceKey, gameCode, gameToken, otpCode: uses the code; the device may sign in as its owner. */
    private static synchronized Reply otpVerify(Call call) {
        Player player = signedIn(call);
        Object checked = player == null ? notSignedIn(false) : checkOtp(call, player);
        if (checked instanceof Reply) {
            return (Reply) checked;
        }
        Player owner = players.get(((Otp) checked).playerId);
        owner.devices.add(call.param("deviceKey"));
        owner.otpHistories.add(new Object[] {System.currentTimeMillis(), call.param("gameCode"), player.id});
        otps.remove(call.param("otpCode"));
        return result(200, "OK", obj("playerId", owner.id, "gameRegion", owner.region));
    }

    /**
     * The SDK's OTP error codes: 1001 wrong code, 1002 expired, 2001 input restricted after OTP_FAILS_ALLOWED wrong
     * codes in a row (with the fail count and the time input is allowed again). Returns the Otp when it is good.
     */
    private static Object checkOtp(Call call, Player player) {
        long now = System.currentTimeMillis();
        if (player.otpRetryTime > now) {
            return restricted(player);
        } else if (player.otpRetryTime != 0) {
            player.otpRetryTime = 0;
            player.otpFails = 0;
        }
        Otp otp = otps.get(call.param("otpCode"));
        if (otp == null || !otp.gameCode.equals(call.param("gameCode"))) {
            if (++player.otpFails >= OTP_FAILS_ALLOWED) {
                player.otpRetryTime = now + OTP_RESTRICTION_MILLISECONDS;
                return restricted(player);
            }
            return result(1001, "Wrong OTP", null);
        }
        if (otp.expires <= now) {
            return result(1002, "Expired OTP", null);
        }
        player.otpFails = 0;
        return otp;
    }

    private static Reply restricted(Player player) {
        return result(2001, "OTP input restricted", obj("otpAuthenticationFailCount", player.otpFails,
            "retryDatetime", Backend.date(player.otpRetryTime)));
    }

    private static List<Object> histories(Player player, Call call) {
        List<Object> list = new ArrayList<>();
        long since = System.currentTimeMillis() - 86400000L * number(call.param("period"), 30);
        for (Object[] history : player.otpHistories) {
            if (call.param("includeHistories").equals("true") && (Long) history[0] >= since) {
                list.add(obj("gameCode", history[1], "otpAuthPlayerId", history[2],
                    "creationDate", Backend.date((Long) history[0])));
            }
        }
        return list;
    }

    /** The player whose gameToken and playerId match, or null. */
    private static Player signedIn(Call call) {
        String playerId = call.param("playerId");
        return isSignedIn(call.param("gameToken"), playerId) ? players.get(playerId) : null;
    }

    /** Whether the game token is the one a sign-in gave that player (the profile endpoints check it). */
    static synchronized boolean isSignedIn(String gameToken, String playerId) {
        return !playerId.isEmpty() && playerId.equals(tokens.get(gameToken));
    }

    private static Reply notSignedIn(boolean channel) {
        String message = "gameToken is not valid for this playerId";
        return channel ? channelResult(401, message, null) : result(401, message, null);
    }

    /** Channel replies also carry errorCode, which the SDK reads as a required int. */
    private static Reply channelResult(int code, String message, Object data) {
        Map<String, Object> reply = obj("resultCode", code, "resultMessage", message, "errorCode", code == 200 ? 0 : code,
            "errorMessage", message);
        if (data != null) {
            reply.put("resultData", data);
        }
        return Reply.json(reply);
    }

    private static Player owner(String idKey, String channelUserKey) {
        for (Player player : players.values()) {
            if (channelUserKey.equals(player.channelIds.get(idKey))) {
                return player;
            }
        }
        return null;
    }

    private static int number(String text, int otherwise) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : otherwise;
    }
}
