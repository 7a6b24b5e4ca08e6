// Stand-in for the SDK maker's back end: the log collector (logUrl) and the install attribution server
// (attributionUrl). Part of Backend; state in memory.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

final class Tracking {
    private static final List<String> logs = new ArrayList<>();
    /** gameCode/deviceKey -> the ad key of the last app click seen for it. */
    private static final Map<String, String> clicks = new ConcurrentHashMap<>();
    /** gameCode/deviceKey of every install that has reported its launch. */
    private static final Set<String> launched = ConcurrentHashMap.newKeySet();

    private Tracking() {
    }

    static void register() {
        Backend.route("/log", Tracking::log);
        Backend.route("/attribution/ver1/launch", Tracking::launch);
        Backend.route("/attribution/ver1/app/click", Tracking::click);
    }

    static synchronized void reset() {
        logs.clear();
        clicks.clear();
        launched.clear();
    }

    static synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /**
     * POST logUrl, gzipped "body=" + a JSON batch. The SDK wants the JSON string "OK" (quotes included) for a kept
     * batch; "RETRY" or an empty reply would make it queue the batch again, anything else drops it.
     */
    private static Reply log(Call call) {
        String batch = call.body.startsWith("body=") ? call.body.substring(5).trim() : "";
        if (!batch.startsWith("{") || !batch.endsWith("}")) {
            return Reply.json("INVALID");
        }
        synchronized (Tracking.class) {
            logs.add(batch);
        }
        return Reply.json("OK");
    }

    /** GET /ver1/app/click?targetGameCode&adKey&deviceKey&platformAdId&channelUserId&userId: an ad was clicked. */
    private static Reply click(Call call) {
        String gameCode = call.param("targetGameCode");
        String deviceKey = call.param("deviceKey");
        String adKey = call.param("adKey");
        if (gameCode.isEmpty() || deviceKey.isEmpty() || !adKey.matches("\\d+")) {
            return result(400, "targetGameCode, deviceKey and a numeric adKey are required", null);
        }
        clicks.put(gameCode + "/" + deviceKey, adKey);
        return result(200, "OK", obj("adKey", Long.parseLong(adKey)));
    }

    /**
     * GET /ver1/launch?targetGameCode&deviceKey&userId&platformAdId&channelUserId: the app ran. The install is
     * credited to the last ad clicked on that device for that game, if any.
     */
    private static Reply launch(Call call) {
        String gameCode = call.param("targetGameCode");
        String deviceKey = call.param("deviceKey");
        if (gameCode.isEmpty() || deviceKey.isEmpty()) {
            return result(400, "targetGameCode and deviceKey are required", null);
        }
        String install = gameCode + "/" + deviceKey;
        boolean first = launched.add(install);
        String adKey = clicks.get(install);
        return result(200, "OK", obj("firstLaunch", first, "adKey", adKey == null ? null : Long.parseLong(adKey)));
    }
}
