/*
 * Connects a session through the Naver channel, requests the player's Naver profile and checks its
 * ID, e-mail, gender and player ID against that session.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;

import net.zalvovan.Naver.NaverProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaverTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    @Test
    public void myProfileIsParsedFromTheProfileApisXml() {
        Session session = Channels.connect(rule, Channel.Naver);

        Object[] answer = rule.await(done -> Naver.requestMyProfile(done::call));

        assertSuccess(answer);
        // After assertSuccess, the second callback argument, answer[1], is taken as the profile.
        NaverProfile profile = (NaverProfile) answer[1];
        String naverID = session.getChannelID(Channel.Naver);
        assertEquals(naverID, profile.getNaverID());
        assertEquals("n" + naverID + "@example.com", profile.getEmail());
        assertEquals(Profile.Gender.OTHER, profile.getGender());
        assertEquals(session.getPlayerID(), profile.getPlayerID());
    }
}
