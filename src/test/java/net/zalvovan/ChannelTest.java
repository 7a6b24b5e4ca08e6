/*
 * Checks Session's channel flow: connecting and then disconnecting every channel, the options
 * offered when the channel user already belongs to another player, and the listener that hears a
 * channel signed in by a later sign-in. Each test starts from rule.signIn and waits on callbacks
 * with rule.await. await returns the callback's arguments as an array whose first element is the
 * Result, and option() picks one offered option by type from that array.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /** Disconnect signs each channel out (each channel's own test connects it). */
    @Test
    public void disconnectSignsEachChannelOut() {
        Session session = rule.signIn();
        for (Channel channel : new Channel[] {Channel.Facebook, Channel.GooglePlus, Channel.Kakao, Channel.Naver,
                Channel.QQ, Channel.WeChat, Channel.CO}) {
            // Each channel is connected before it is disconnected, so the null id checks a real
            // unlink; the assertion message names the channel that kept its id.
            assertSuccess(rule.await(done -> session.connectToChannel(channel, done::call)));
            assertSuccess(rule.await(done -> session.disconnectFromChannel(channel, done::call)));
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
        // Resetting and signing in again gives this device a new player, while the Facebook user
        // stays linked to owner.
        session.resetSession();
        rule.await(done -> session.signIn(done::call));

        Object[] connect = rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));
        // Instead of linking, the connect answers with this code and the list of options in
        // connect[1].
        assertEquals(327682, ((Result) connect[0]).getCode());
        Session.ChannelConnectOption cancel = option(connect, Session.ChannelConnectOptionType.Cancel);
        Object[] select = rule.await(done -> session.selectChannelConnectOption(cancel, done::call));
        assertEquals(0, ((Result) select[0]).getCode());
        // After Cancel the session stays the new player and the channel stays unlinked.
        assertNotEquals(owner, session.getPlayerID());
        assertNull(session.getChannelID(Channel.Facebook));

        connect = rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));
        // The Load option names the player that holds the channel user, so the test checks that it
        // is owner before selecting it.
        Session.ChannelConnectOption load = option(connect, Session.ChannelConnectOptionType.LoadChannelConnection);
        assertEquals(owner, load.getPlayerID());
        select = rule.await(done -> session.selectChannelConnectOption(load, done::call));
        assertSuccess(select);
        // Selecting Load switches the session to owner and brings back the channel id that was
        // linked first.
        assertEquals(owner, session.getPlayerID());
        assertEquals(facebookID, session.getChannelID(Channel.Facebook));
    }

    /** A later sign-in of a player linked to a channel signs that channel in too and tells the listener. */
    @Test
    public void channelSignInListenerHearsTheAutoSignIn() {
        Session session = rule.signIn();
        rule.await(done -> session.connectToChannel(Channel.Facebook, done::call));

        // The listener is set inside the await so that done receives its arguments; signIn gets a
        // null callback because the test waits on the listener.
        Object[] channelSignIn = rule.await(done -> {
            session.setChannelSignInListener(done::call);
            session.signIn(null);
        });
        assertEquals(0, ((Result) channelSignIn[0]).getCode());
        // The listener's second argument is the channel that was signed in automatically.
        assertEquals(Channel.Facebook, channelSignIn[1]);
    }

    static Session.ChannelConnectOption option(Object[] answer, Session.ChannelConnectOptionType type) {
        // Unchecked cast: answer[1] is the options list that connectToChannel hands its callback.
        // When the type is not offered, the error shows the whole list.
        for (Session.ChannelConnectOption option : (List<Session.ChannelConnectOption>) answer[1]) {
            if (option.getType() == type) {
                return option;
            }
        }
        throw new AssertionError("No " + type + " in " + answer[1]);
    }
}
