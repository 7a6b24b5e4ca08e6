/*
 * Both tests sign in through the SessionRule and wait for the batches the Backend accepted,
 * matching them by substrings of their JSON text. The first test also stops the Backend and
 * restarts it on the same port. It then runs LogManager's timer task by reflection, so the queued
 * log is resent without waiting for the timer.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import net.zalvovan.analytics.ReferralReceiver;
import net.zalvovan.backend.Backend;
import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.log.LogManager;
import net.zalvovan.impl.log.QueueFile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Platform and game logs, the install referrer and the attribution launch, as the log server receives them. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /**
     * Platform logs (the game start) and a game log go out gzipped in batches with the common fields; while the log
     * server can't be reached a log waits in the queue file, and the log timer sends it once the server is back.
     */
    @Test
    public void gameLogSentOrQueuedAndSentAgain() throws Exception {
        Session session = rule.signIn();
        rule.until(log -> log.contains("\"I_LogId\":3")); // the game start
        LogImpl.getInstance().sendGameLog(5, 1, "7", description("Stage", "3"));
        // The player ID appears at the batch's top level and again in each entry, together with
        // the game code. getJSONObject(0) relies on the Stage 3 log being the first entry of its
        // batch.
        JSONObject batch = new JSONObject(rule.until(log -> log.contains("\"Stage\":\"3\"")));
        assertEquals(session.getPlayerID(), batch.getString("I_PID"));
        JSONObject entry = batch.getJSONArray("I_LogDes").getJSONObject(0);
        assertEquals("mherosgb", entry.getString("I_GameCode"));
        assertEquals(5, entry.getInt("I_LogId"));
        assertEquals(session.getPlayerID(), entry.getString("I_PID"));
        // Any call with a gzip Content-Encoding passes, so this checks only that at least one
        // upload was compressed.
        assertTrue(Backend.calls().stream().anyMatch(call -> call.header("Content-Encoding").equals("gzip")));

        // The queue must start empty, so that a later non-zero size can only come from the log
        // sent while the Backend is down.
        assertEquals(0, QueueFile.getInstance().size());
        // The port is saved so that the Backend comes back where the SDK's configured URL points.
        int port = Backend.port();
        Backend.stop();
        LogImpl.getInstance().sendGameLog(5, 2, "7", description("Stage", "4"));
        rule.until(() -> QueueFile.getInstance().size() > 0);
        Backend.start(port);
        // Running the private task directly resends the queue now instead of after the timer's
        // minute. The field name must match LogManager's.
        java.lang.reflect.Field task = LogManager.class.getDeclaredField("task"); // the timer's run, due each minute
        task.setAccessible(true);
        ((TimerTask) task.get(LogManager.getInstance())).run();
        rule.until(log -> log.contains("\"Stage\":\"4\""));
    }

    /**
     * The first start of the install reports its launch to the attribution server; the store's install referrer with
     * the ad key makeReferralUrl put in reaches ReferralReceiver, which sends the install log with that key.
     */
    @Test
    public void attributionLaunchAndInstallReferrer() throws Exception {
        rule.signIn();
        // The launch call should carry this device's Android ID as deviceKey. SessionRule.install
        // set a random ID for this test.
        String androidID = Settings.Secure.getString(rule.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        rule.until(() -> Backend.calls().stream().anyMatch(call -> call.path.equals("/attribution/ver1/launch")
                && call.param("targetGameCode").equals("mherosgb") && call.param("deviceKey").equals(androidID)));
        rule.until(log -> log.contains("\"I_LogId\":104") && log.contains("\"I_LogDetailId\":4"));

        String marketUrl = ReferralReceiver.makeReferralUrl("market://details?id=com.zalvovan.mherosgb", 1234);
        // The referrer is everything after "&referrer=". That marker is 10 characters long, so the
        // substring starts exactly at its value.
        String referrer = marketUrl.substring(marketUrl.indexOf("&referrer=") + 10);
        // a referrer that doesn't decode (a bare '%') is dropped
        rule.activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(rule.activity.getPackageName()).putExtra("referrer", "utm_campaign=100%"));
        // The referrer built by makeReferralUrl carries the ad key 1234, which must come back as
        // ADKey in the install log.
        rule.activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(rule.activity.getPackageName()).putExtra("referrer", referrer));
        rule.until(log -> log.contains("\"I_LogDetailId\":3") && log.contains("\"ADKey\":1234"));
    }

    /**
     * A mutable map with a single key, in the form sendGameLog takes as a log description.
     */
    private static Map<String, Object> description(String key, Object value) {
        Map<String, Object> description = new HashMap<>();
        description.put(key, value);
        return description;
    }
}
