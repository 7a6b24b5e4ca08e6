// Stand-in for the SDK maker's back end: the push server (pushUrl) - device registrations (v3/devices), the
// notice/game/night allow flags (v1/push/allow) and in-game messages from one player to others
// (v2/messages/ingame) - and the per-world allow flags (columbusPushUrl .../pushAllow/world/{gameCode}), plus the
// images pushes name (pushUrl/images/{name}_{width}x{height}.png, a PNG drawn for the request). Part of Backend;
// state in memory.
// A device's allow flags are one code 1000xyz (x notice, y game, z night notice; 1 = allowed), as the SDK posts
// it. The device record is answered with the server's field names, where PushAllowFlag 0 means pushes are allowed
// (some digit is 1) and 1 means refused. An in-game message is kept for each target player; messagesTo(player) lists
// what each player was sent.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.map;
import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.parse;
import static net.zalvovan.backend.Backend.png;
import static net.zalvovan.backend.Backend.reply;
import static net.zalvovan.backend.Backend.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

public final class PushEndpoints {
    static final int ALLOW_NONE = 1000000;
    private static final Pattern IMAGE = Pattern.compile(".*_(\\d{1,4})x(\\d{1,4})\\.png");
    private static final String WORLD_PATH = "/columbusPush/device/v1/pushAllow/world/";

    private static final class Device {
        final String serviceCode;
        final String deviceKey;
        String registrationId;
        String userKey;
        int allowFlag;
        String gameVersion;

        Device(String serviceCode, String deviceKey) {
            this.serviceCode = serviceCode;
            this.deviceKey = deviceKey;
        }

        boolean allows(int digit) {
            return (allowFlag - ALLOW_NONE) / digit % 10 == 1;
        }

        Map<String, Object> json() {
            return obj("ServiceCode", serviceCode, "ChannelCode", 100, "DeviceKey", deviceKey, "PushServiceType", 0,
                "PushRegistrationID", registrationId, "UserKey", userKey, "GameVersion", gameVersion,
                "PushAllowFlag", allowFlag == ALLOW_NONE ? 1 : 0);
        }
    }

    /** serviceCode/deviceKey -> the device's registration. */
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    /** gameCode/registrationId -> world id -> allow code. */
    private static final Map<String, Map<String, Object>> worlds = new HashMap<>();
    /** Player id -> the payloads of the in-game messages sent to that player, oldest first. */
    private static final Map<String, List<Map<String, Object>>> inboxes = new HashMap<>();

    private PushEndpoints() {
    }

    static void register() {
        Backend.route("/push/v3/devices", PushEndpoints::devices);
        Backend.route("/push/v1/push/allow", PushEndpoints::allow);
        Backend.route("/push/v2/messages/ingame", PushEndpoints::inGameMessage);
        Backend.route(WORLD_PATH + "*", PushEndpoints::worldAllow);
        Backend.route("/push/images/*", PushEndpoints::image);
    }

    static synchronized void reset() {
        devices.clear();
        worlds.clear();
        inboxes.clear();
    }

    /** The payloads (alert and the sender's extras) of the in-game messages sent to a player, oldest first. */
    public static synchronized List<Map<String, Object>> messagesTo(String playerId) {
        return new ArrayList<>(inboxes.getOrDefault(playerId, new ArrayList<>()));
    }

    /**
     * GET ?deviceKey&serviceCode&channelCode: errorCode 0 and the device's record, or 404 for an unknown device.
     * POST {pushInformation:{serviceCode, channelCode, deviceKey, pushServiceType, pushAllowFlag, pushRegistrationID,
     * userKey, operateType U|D}} with the player's gameToken: U registers or updates the device, D removes it.
     */
    private static synchronized Reply devices(Call call) {
        if (call.method.equals("GET")) {
            Device device = devices.get(call.param("serviceCode") + "/" + call.param("deviceKey"));
            return device == null ? reply(404, "No device " + call.param("deviceKey"), null)
                : Reply.json(obj("errorCode", 0, "errorMessage", "", "device", device.json()));
        }
        Object body = parse(call.body);
        Map<?, ?> information = body instanceof Map ? map(((Map<?, ?>) body).get("pushInformation")) : null;
        if (information == null) {
            return reply(400, "pushInformation is required", null);
        }
        String serviceCode = text(information.get("serviceCode"));
        String deviceKey = text(information.get("deviceKey"));
        String userKey = text(information.get("userKey"));
        String registrationId = text(information.get("pushRegistrationID"));
        Object flag = information.get("pushAllowFlag");
        if (serviceCode.isEmpty() || deviceKey.isEmpty() || registrationId.isEmpty() || !isAllowCode(flag)) {
            return reply(400, "serviceCode, deviceKey, pushRegistrationID and a pushAllowFlag 1000xyz are required",
                null);
        }
        if (!AuthEndpoints.isSignedIn(call.header("gameToken"), userKey)) {
            return reply(401, "gameToken is not valid for userKey " + userKey, null);
        }
        String key = serviceCode + "/" + deviceKey;
        if ("D".equalsIgnoreCase(text(information.get("operateType")))) {
            devices.remove(key);
        } else {
            Device device = devices.computeIfAbsent(key, k -> new Device(serviceCode, deviceKey));
            device.registrationId = registrationId;
            device.userKey = userKey;
            device.allowFlag = ((Number) flag).intValue();
            device.gameVersion = call.header("gameVersion");
        }
        return reply(0, "", null);
    }

    /**
     * GET ?serviceCode&registrationId&userKey: the three flags of that player's device. POST {serviceCode,
     * registrationId, userKey, allowNoticePush?, allowGamePush?, allowNightNoticePush?} with the player's gameToken
     * changes the flags given.
     */
    private static synchronized Reply allow(Call call) {
        Map<?, ?> body = call.method.equals("GET") ? call.params : map(parse(call.body));
        if (body == null) {
            return allowError(400, "A JSON body is required");
        }
        String userKey = text(body.get("userKey"));
        Device device = registered(text(body.get("serviceCode")), text(body.get("registrationId")), userKey);
        if (device == null) {
            return allowError(404, "No device registered with this registrationId for userKey " + userKey);
        }
        if (!call.method.equals("GET")) {
            if (!AuthEndpoints.isSignedIn(call.header("gameToken"), userKey)) {
                return allowError(401, "gameToken is not valid for userKey " + userKey);
            }
            String[] names = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};
            int code = device.allowFlag - ALLOW_NONE;
            for (int i = 0, digit = 100; i < names.length; i++, digit /= 10) {
                Object value = body.get(names[i]);
                if (value instanceof Boolean) {
                    code = code - code / digit % 10 * digit + ((Boolean) value ? digit : 0);
                }
            }
            device.allowFlag = ALLOW_NONE + code;
            return Reply.json(obj("success", true, "errorCode", 0));
        }
        return Reply.json(obj("success", true, "errorCode", 0, "resultData", obj("allowNoticePush",
            device.allows(100), "allowGamePush", device.allows(10), "allowNightNoticePush", device.allows(1))));
    }

    /**
     * GET {gameCode}?registrationId&deviceOs: resultData maps each world set for the device to its allow code.
     * POST {gameCode}?deviceOs&registrationId, body {worldId: 1000xyz, ...}: sets those worlds.
     */
    private static synchronized Reply worldAllow(Call call) {
        String gameCode = call.path.substring(WORLD_PATH.length());
        String registrationId = call.param("registrationId");
        if (gameCode.isEmpty() || registered(gameCode, registrationId, null) == null) {
            return Reply.json(obj("success", false, "resultData", "No device registered with this registrationId"));
        }
        Map<String, Object> flags = worlds.computeIfAbsent(gameCode + "/" + registrationId, k -> new LinkedHashMap<>());
        if (!call.method.equals("GET")) {
            Map<?, ?> body = map(parse(call.body));
            if (body == null) {
                return Reply.json(obj("success", false, "resultData", "A JSON object of world ids is required"));
            }
            for (Map.Entry<?, ?> entry : body.entrySet()) {
                if (!isAllowCode(entry.getValue())) {
                    return Reply.json(obj("success", false, "resultData", "Not an allow code: " + entry));
                }
            }
            for (Map.Entry<?, ?> entry : body.entrySet()) {
                flags.put(String.valueOf(entry.getKey()), ((Number) entry.getValue()).intValue());
            }
        }
        return Reply.json(obj("success", true, "resultData", flags));
    }

    /**
     * POST {senderType, channelCode, serviceCode, userKey, payload:{alert, ...}, targetUserList[]} with the sender's
     * gameToken: the payload (with the sender's id) is kept for every target player.
     */
    private static synchronized Reply inGameMessage(Call call) {
        Map<?, ?> body = map(parse(call.body));
        Map<?, ?> payload = body == null ? null : map(body.get("payload"));
        Object targets = body == null ? null : body.get("targetUserList");
        if (payload == null || text(payload.get("alert")).isEmpty() || !(targets instanceof List)
            || ((List<?>) targets).isEmpty()) {
            return reply(400, "payload.alert and targetUserList are required", null);
        }
        String sender = text(body.get("userKey"));
        if (!AuthEndpoints.isSignedIn(call.header("gameToken"), sender)) {
            return reply(401, "gameToken is not valid for userKey " + sender, null);
        }
        for (Object target : (List<?>) targets) {
            if (text(target).isEmpty()) {
                return reply(400, "An empty player id in targetUserList", null);
            }
        }
        for (Object target : (List<?>) targets) {
            Map<String, Object> message = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : payload.entrySet()) {
                message.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            message.put("sender", sender);
            inboxes.computeIfAbsent(text(target), k -> new ArrayList<>()).add(message);
        }
        return reply(0, "", null);
    }

    /** GET {name}_{width}x{height}.png: a PNG of that size, filled with a colour made from the name. */
    private static Reply image(Call call) throws Exception {
        Matcher matcher = IMAGE.matcher(call.path);
        int width = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
        int height = matcher.matches() ? Integer.parseInt(matcher.group(2)) : 0;
        if (width == 0 || height == 0) {
            return Reply.text("text/plain", "No image " + call.path).status(404);
        }
        return png(width, height, call.path.hashCode() & 0xffffff);
    }

    /** The device registered for serviceCode with registrationId (and userKey, when not null). */
    private static Device registered(String serviceCode, String registrationId, String userKey) {
        for (Device device : devices.values()) {
            if (device.serviceCode.equals(serviceCode) && device.registrationId.equals(registrationId)
                && (userKey == null || device.userKey.equals(userKey))) {
                return device;
            }
        }
        return null;
    }

    private static boolean isAllowCode(Object value) {
        return value instanceof Number && String.valueOf(((Number) value).longValue()).matches("1000[01]{3}");
    }

    private static Reply allowError(int code, String message) {
        return Reply.json(obj("success", false, "errorCode", code, "errorMessage", message));
    }
}
