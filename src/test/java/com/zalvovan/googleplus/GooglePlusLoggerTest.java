/*
 * Checks that GooglePlusLogger.e on a signed-in session sends a log with ids 202 and 1. Its
 * ReportContent must carry the level, the kit name, the message, the error code, and the player id
 * and zone under dotted context keys.
 */
package com.zalvovan.googleplus;

import static org.junit.Assert.assertEquals;

import com.zalvovan.SignedInSession;

import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusLoggerTest {
    @Test
    public void errorsAreReportedWithThePlayersContext() throws Exception {
        SignedInSession.start();

        GooglePlusLogger.e("sign-in was cancelled", GooglePlusLogger.ERROR_SIGN_IN, null);

        // ReportContent is itself JSON text, so it is parsed a second time. Keys such as
        // "context.playerId" are flat names containing a dot, not nested objects.
        JSONObject report = new JSONObject(SignedInSession.awaitLog(202, 1).getJSONObject("I_LogDes")
                .getString("ReportContent"));
        assertEquals("ERROR", report.getString("level"));
        assertEquals("GooglePlus", report.getString("kitName"));
        assertEquals("sign-in was cancelled", report.getString("message"));
        assertEquals(GooglePlusLogger.ERROR_SIGN_IN, report.getString("errorCode"));
        assertEquals(SessionImpl.getInstance().getPlayerID(), report.getString("context.playerId"));
        assertEquals("prod", report.getString("context.zone"));
    }
}
