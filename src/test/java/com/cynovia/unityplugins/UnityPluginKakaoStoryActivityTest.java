/*
 * Tests the Kakao story activity as the game starts it. A static post call on the launcher starts
 * the activity, and the test builds the started intent with Robolectric and runs setup. The
 * outcome comes back as a JSON message whose errorCode is expected to be 0.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.cynovia.Game;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginKakaoStoryActivityTest {

    /** Each post starts the story activity, which signs in to Kakao, posts, answers Unity and finishes. */
    @Test
    public void notesAndPhotosArePostedToTheStory() throws Exception {
        SRNativeActivity activity = Game.start();

        call("UnityPluginKakaoStoryActivity.postNote", activity, "Cleared stage 12!");
        UnityPluginKakaoStoryActivity story = startedStory(activity);
        assertEquals(0, new JSONObject(message("OnPostKakaoStoryNote")).getInt("errorCode"));
        // The activity finishes itself once the note has been posted.
        assertTrue(story.isFinishing());

        // The photo is passed as Base64 text, DEFAULT flags, of four bytes that begin a PNG
        // header.
        String photo = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT);
        call("UnityPluginKakaoStoryActivity.postPhoto", activity, "My hero", photo);
        startedStory(activity);
        assertEquals(0, new JSONObject(message("OnPostKakaoStoryPhoto")).getInt("errorCode"));
    }

    /**
     * Checks that the started intent names the story activity, then runs it through setup so its
     * onCreate does the posting.
     */
    private static UnityPluginKakaoStoryActivity startedStory(SRNativeActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPluginKakaoStoryActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(UnityPluginKakaoStoryActivity.class, started).setup().get();
    }
}
