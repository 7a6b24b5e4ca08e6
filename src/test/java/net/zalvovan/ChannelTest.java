package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.zalvovan.backend.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /** Each channel's login (its SDK's stand-in) links the channel's user to the player, and disconnect unlinks. */
    @Test
    public void connectAndDisconnectEachChannel() {
        Session session = rule.signIn();
        for (Channel channel : new Channel[] {Channel.Facebook, Channel.GooglePlus, Channel.Kakao, Channel.Naver,
                Channel.QQ, Channel.WeChat, Channel.CO}) {
            Object[] connect = rule.await(done -> session.connectToChannel(channel, done::call));
            assertEquals(channel + " " + connect[0], 0, ((Result) connect[0]).getCode());
            String channelID = session.getChannelID(channel);
            assertNotNull(channel.toString(), channelID);
            assertTrue(channel.toString(), Backend.calls().stream().anyMatch(call -> call.path.equals("/auth/channel/set")
                    && call.param("channelCode").equals(channel.getChannelCode())));

            Object[] disconnect = rule.await(done -> session.disconnectFromChannel(channel, done::call));
            assertEquals(channel + " " + disconnect[0], 0, ((Result) disconnect[0]).getCode());
            assertNull(channel.toString(), session.getChannelID(channel));
        }
    }

    /**
     * A channel user that belongs to another player: the connect offers Cancel, Update and Load; Cancel leaves the
     * channel signed out, Load takes the player that holds the channel user.
     */
    @Test
    public void channelOfAnotherPlayerOffersCancelAndLoad() {
        Session session = rule.signIn();
        String owner = session.getPlayerID();
        rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));
        String facebookID = session.getChannelID(Channel.Facebook);
        session.resetSession();
        rule.await(done -> session.signIn(done::call));

        Object[] connect = rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));
        assertEquals(327682, ((Result) connect[0]).getCode());
        Session.ChannelConnectOption cancel = option(connect, Session.ChannelConnectOptionType.Cancel);
        Object[] select = rule.await(done -> session.selectChannelConnectOption(cancel, done::call));
        assertEquals(0, ((Result) select[0]).getCode());
        assertNotEquals(owner, session.getPlayerID());
        assertNull(session.getChannelID(Channel.Facebook));

        connect = rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));
        Session.ChannelConnectOption load = option(connect, Session.ChannelConnectOptionType.LoadChannelConnection);
        assertEquals(owner, load.getPlayerID());
        select = rule.await(done -> session.selectChannelConnectOption(load, done::call));
        assertSuccess(select);
        assertEquals(owner, session.getPlayerID());
        assertEquals(facebookID, session.getChannelID(Channel.Facebook));
    }

    /** A later sign-in of a player linked to a channel signs that channel in too and tells the listener. */
    @Test
    public void channelSignInListenerHearsTheAutoSignIn() {
        Session session = rule.signIn();
        rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));

        Object[] channelSignIn = rule.await(done -> {
            session.setChannelSignInListener(done::call);
            session.signIn(null);
        });
        assertEquals(0, ((Result) channelSignIn[0]).getCode());
        assertEquals(Channel.Facebook, channelSignIn[1]);
    }

    static Session.ChannelConnectOption option(Object[] answer, Session.ChannelConnectOptionType type) {
        for (Session.ChannelConnectOption option : (List<Session.ChannelConnectOption>) answer[1]) {
            if (option.getType() == type) {
                return option;
            }
        }
        throw new AssertionError("No " + type + " in " + answer[1]);
    }
}
