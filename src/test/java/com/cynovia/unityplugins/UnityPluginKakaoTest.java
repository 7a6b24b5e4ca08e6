/*
 * Checks story posts through UnityPluginKakao once the player is signed in and the Kakao channel
 * is connected. The outcome is a toast rather than a message to Unity, so the test waits on the
 * toast count.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static org.junit.Assert.assertTrue;

import com.cynovia.Game;

import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.SessionRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginKakaoTest {

    /** With the player's Kakao channel connected, notes and photos go to the Kakao story; the outcome is a toast. */
    @Test
    public void storyPostsAreToasted() throws Exception {
        Game.signIn();
        AtomicReference<Result> connected = new AtomicReference<>();
        // Connects through the Session directly, waiting until the callback has stored a result.
        Session.getInstance().connectToChannel("Kakao", (result, options) -> connected.set(result));
        SessionRule.until(() -> connected.get() != null);

        call("UnityPluginKakao.postNote", "Cleared stage 12!");
        SessionRule.until(() -> ShadowToast.shownToastCount() == 1);
        // The toast text starts with the operation name, a line break and the result's text; the
        // test expects Code=0 in it.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("postStory\nResult{"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Code=0,"));
        call("UnityPluginKakao.postPhoto", "My hero", "/sdcard/hero.png");
        SessionRule.until(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Code=0,"));
    }
}
