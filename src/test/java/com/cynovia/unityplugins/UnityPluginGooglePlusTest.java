/*
 * Follows a signed-in player through the Google games plugin. Connecting channel 2 starts a
 * sign-in activity for result, which the test answers. Scores and achievements are then reported
 * and shown, each screen an activity started for result whose intent the test inspects.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cynovia.Game;
import com.zalvovan.mherosgb.SRNativeActivity;

import net.zalvovan.SessionRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginGooglePlusTest {

    /**
     * The player connects Google on its sign-in screen; scores and achievements reach the games screens; signing out
     * there (result 10001) unlinks the Google channel.
     */
    @Test
    public void leaderboardsAndAchievements() throws Exception {
        SRNativeActivity activity = Game.signIn();
        call("UnityPluginZalvovanS.connectToChannel", 2);
        // The sign-in screen is started asynchronously, so the test waits for it before taking it.
        SessionRule.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Answers with RESULT_OK, passing the request intent back as the result data.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        message("OnConnectToChannel");

        call("UnityPluginGooglePlus.reportScore", "stage_board", 1200L);
        call("UnityPluginGooglePlus.showLeaderboards");
        ShadowActivity.IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
        // Request codes tell the screens apart: 5005 for leaderboards, 5007 for achievements.
        assertEquals(5005, leaderboards.requestCode);
        // The reported score rides on the leaderboard intent as a long extra keyed by board id.
        assertEquals(1200L, leaderboards.intent.getLongExtra("stage_board", 0));
        call("UnityPluginGooglePlus.reportAchivement", "first_win");
        call("UnityPluginGooglePlus.showAchievements");
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5007, achievements.requestCode);
        assertArrayEquals(new String[] {"first_win"}, achievements.intent.getStringArrayExtra("unlocked"));

        // Result code 10001 on the achievements request ends the Google link:
        // OnDisconnectFromChannel with empty text, and channel 2's id becomes empty.
        shadowOf(activity).receiveResult(achievements.intent, 10001, null);
        assertEquals("", message("OnDisconnectFromChannel"));
        assertEquals("", call("UnityPluginZalvovanS.getChannelId", 2));
    }
}
