/*
 * Checks that LatencyLogManager.INSTANCE.measure, after a signed-in start, sends a log with ids
 * 201 and 8. The log must give the loopback server address, the game code and a ping time in ms.
 */
package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.SignedInSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatencyLogManagerTest {
    @Test
    public void measurePingsTheConfiguredServerAndSendsTheLatencyLog() throws Exception {
        SignedInSession.start();

        LatencyLogManager.INSTANCE.measure();

        JSONObject latency = SignedInSession.awaitLog(201, 8).getJSONObject("I_LogDes");
        assertEquals("127.0.0.1", latency.getString("serverIp"));
        assertEquals("mherosgb", latency.getString("gameCode"));
        // Only the sign is checked, since the measured time varies from run to run.
        assertTrue(latency.getLong("pingValueMs") >= 0);
    }
}
