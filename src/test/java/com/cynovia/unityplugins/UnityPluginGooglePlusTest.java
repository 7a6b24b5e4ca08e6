package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cynovia.Game;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginGooglePlusTest {

    /** Scores and achievements reach the games screens; signing out there (result 10001) unlinks the Google channel. */
    @Test
    public void leaderboardsAndAchievements() throws Exception {
        SRNativeActivity activity = Game.signIn();
        call("UnityPluginZalvovanS.connectToChannel", 2);
        message("OnConnectToChannel");

        call("UnityPluginGooglePlus.reportScore", "stage_board", 1200L);
        call("UnityPluginGooglePlus.showLeaderboards");
        ShadowActivity.IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5005, leaderboards.requestCode);
        assertEquals(1200L, leaderboards.intent.getLongExtra("stage_board", 0));
        call("UnityPluginGooglePlus.reportAchivement", "first_win");
        call("UnityPluginGooglePlus.showAchievements");
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5007, achievements.requestCode);
        assertArrayEquals(new String[] {"first_win"}, achievements.intent.getStringArrayExtra("unlocked"));
        assertEquals(false, call("UnityPluginGooglePlus.showErrorDialog"));

        shadowOf(activity).receiveResult(achievements.intent, 10001, null);
        assertEquals("", message("OnDisconnectFromChannel"));
        assertEquals("", call("UnityPluginZalvovanS.getChannelId", 2));
    }
}
