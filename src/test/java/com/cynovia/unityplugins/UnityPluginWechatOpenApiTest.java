/*
 * Checks that the WeChat plugin can be created and that each of its send calls returns false.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static org.junit.Assert.assertEquals;

import com.cynovia.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginWechatOpenApiTest {

    /** WeChat sharing is not offered on this build: every call answers that nothing was sent. */
    @Test
    public void shareCallsAnswerNotSent() throws Exception {
        Game.start();
        // create is called first, as the game does, before any send call.
        call("UnityPluginWechatOpenApi.create");
        assertEquals(false, call("UnityPluginWechatOpenApi.sendMessage", "hi"));
        assertEquals(false, call("UnityPluginWechatOpenApi.postImageOnTimeline", "/sdcard/a.png", "t", "m"));
        assertEquals(false, call("UnityPluginWechatOpenApi.postTextOnTimeline", "hi", "t"));
    }
}
