/*
 * Checks profile and friend requests on the WeChat and QQ channels after each is connected through
 * Channels.connect. gameFriends fills the MSDK platform's friend list and links one of the open
 * IDs to a player, so each friend test can expect exactly one player and one non-player. Answers
 * come back through rule.await as the callback's arguments: the Result, then the player list, then
 * the others.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;

import java.util.List;
import java.util.Vector;

import net.zalvovan.impl.MSDKImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Tencent MSDK channels: WeChat through its facade, QQ through MSDKImpl (it has no facade). */
@RunWith(RobolectricTestRunner.class)
public class WeChatAndQQTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /** Game friends on the platform: the first plays as the returned player, the second doesn't play. */
    private static String gameFriends(Channel channel, EPlatform platform, String playerOpenID, String otherOpenID)
            throws Exception {
        Vector<PersonInfo> friends = new Vector<>();
        for (String openID : new String[] {playerOpenID, otherOpenID}) {
            PersonInfo person = new PersonInfo();
            person.openId = openID;
            person.nickName = "Friend " + openID;
            friends.add(person);
        }
        // The friend list is set on the platform before the link is made.
        WGPlatform.setGameFriends(platform, friends);
        return Channels.playerLinkedTo(channel, playerOpenID);
    }

    @Test
    public void weChatProfileIsTheConnectedUser() {
        Session session = Channels.connect(rule, Channel.WeChat);

        Object[] answer = rule.await(done -> WeChat.requestMyProfile(done::call));

        assertSuccess(answer);
        WeChat.WeChatProfile profile = (WeChat.WeChatProfile) answer[1];
        // The profile must match the channel ID and player ID the session holds after connecting.
        assertEquals(session.getChannelID(Channel.WeChat), profile.getWeChatID());
        assertEquals(session.getPlayerID(), profile.getPlayerID());
    }

    @Test
    public void weChatFriendsAreSplitIntoPlayersAndNonPlayers() throws Exception {
        Channels.connect(rule, Channel.WeChat);
        String playerID = gameFriends(Channel.WeChat, EPlatform.ePlatform_Weixin, "wx-wei", "wx-zhao");

        Object[] answer = rule.await(done -> WeChat.requestFriends(done::call));

        assertSuccess(answer);
        // answer[1] holds the friends who play and answer[2] holds those who don't.
        List<?> players = (List<?>) answer[1];
        List<?> others = (List<?>) answer[2];
        assertEquals(1, players.size());
        assertEquals("wx-wei", ((WeChat.WeChatProfile) players.get(0)).getWeChatID());
        assertEquals(playerID, ((WeChat.WeChatProfile) players.get(0)).getPlayerID());
        // The nickname is taken from the PersonInfo built in gameFriends.
        assertEquals("Friend wx-wei", ((WeChat.WeChatProfile) players.get(0)).getNickname());
        assertEquals(1, others.size());
        assertEquals("wx-zhao", ((WeChat.WeChatProfile) others.get(0)).getWeChatID());
    }

    @Test
    public void qqProfileIsTheConnectedUser() {
        Session session = Channels.connect(rule, Channel.QQ);

        // QQ requests are sent through the MSDKImpl singleton.
        Object[] answer = rule.await(done -> MSDKImpl.getInstance().requestMyQQProfile(done::call));

        assertSuccess(answer);
        QQ.QQProfile profile = (QQ.QQProfile) answer[1];
        assertEquals(session.getChannelID(Channel.QQ), profile.getQQID());
        assertEquals(session.getPlayerID(), profile.getPlayerID());
    }

    @Test
    public void qqFriendsAreSplitIntoPlayersAndNonPlayers() throws Exception {
        Channels.connect(rule, Channel.QQ);
        String playerID = gameFriends(Channel.QQ, EPlatform.ePlatform_QQ, "qq-li", "qq-wang");

        Object[] answer = rule.await(done -> MSDKImpl.getInstance().requestQQFriends(done::call));

        assertSuccess(answer);
        List<?> players = (List<?>) answer[1];
        List<?> others = (List<?>) answer[2];
        assertEquals(1, players.size());
        assertEquals("qq-li", ((QQ.QQProfile) players.get(0)).getQQID());
        // The player ID must be the one gameFriends linked to "qq-li".
        assertEquals(playerID, ((QQ.QQProfile) players.get(0)).getPlayerID());
        assertEquals(1, others.size());
        assertEquals("qq-wang", ((QQ.QQProfile) others.get(0)).getQQID());
    }
}
