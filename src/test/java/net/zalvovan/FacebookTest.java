/*
 * Exercises the Facebook channel under Robolectric: each test connects a session to Facebook with
 * Channels.connect and the SessionRule, seeds Graph data through GraphStandIn, calls a static
 * Facebook request and waits for the listener's values with rule.await. Each answer is an Object
 * array whose first element is a Result and whose later elements carry the payload, which
 * assertSuccess and profiles unpack. Posts and photos land in GraphStandIn's post map and are read
 * back by lastPost. The deep-link test instead reads the log batch that the Backend accepted.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AppLinkData;
import com.facebook.GraphStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.zalvovan.Facebook.FacebookProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /**
     * The unchecked cast holds only for answers whose second element is a list of FacebookProfile,
     * as with requestFriends and requestInviters. assertSuccess runs first, so a failed call is
     * reported through its Result text rather than as a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static List<FacebookProfile> profiles(Object[] answer) {
        assertSuccess(answer);
        return (List<FacebookProfile>) answer[1];
    }

    /** The newest post or photo on the user's feed. */
    private static Bundle lastPost() {
        // Copies the map's values in its iteration order and takes the last one. With no posts,
        // get(-1) throws IndexOutOfBoundsException, so call this only after a post has succeeded.
        List<Bundle> posts = new ArrayList<>(GraphStandIn.getPosts().values());
        return posts.get(posts.size() - 1);
    }

    /** Ann, who plays as the returned player, and Bob, who doesn't, are the user's Facebook friends. */
    private static String friendsAnnWhoPlaysAndBob() throws Exception {
        // Both people are on the Graph friend list, but playerLinkedTo links only fb-ann to a
        // player. Any filter for people who play should therefore keep Ann and drop Bob.
        GraphStandIn.setFriends(new JSONArray().put(new JSONObject().put("id", "fb-ann").put("name", "Ann"))
                .put(new JSONObject().put("id", "fb-bob").put("name", "Bob")));
        return Channels.playerLinkedTo(Channel.Facebook, "fb-ann");
    }

    @Test
    public void myProfileIsTheConnectedUserWithItsPictureUrls() {
        Session session = Channels.connect(rule, Channel.Facebook);

        // done::call receives what the listener was called with, here the Result followed by the
        // FacebookProfile.
        Object[] answer = rule.await(done -> Facebook.requestMyProfile(done::call));

        assertSuccess(answer);
        FacebookProfile profile = (FacebookProfile) answer[1];
        String facebookID = session.getChannelID(Channel.Facebook);
        assertEquals(facebookID, profile.getFacebookID());
        assertEquals(session.getPlayerID(), profile.getPlayerID());
        String pictureUrl = "https://graph.facebook.com/" + facebookID + "/picture?type=";
        assertEquals(pictureUrl + "large", profile.getProfileImageURL());
        assertEquals(pictureUrl + "small", profile.getProfileThumbnailImageURL());
        assertEquals(pictureUrl + "small", profile.getProfileImageURL(true));
        assertEquals(pictureUrl + "large", profile.getProfileImageURL(false));
    }

    @Test
    public void friendsAreTheFacebookFriendsWhoPlay() throws Exception {
        Channels.connect(rule, Channel.Facebook);
        String annPlayerID = friendsAnnWhoPlaysAndBob();

        // Bob is a friend with no linked player, so a size of 1 shows that the raw friend list was
        // filtered.
        List<FacebookProfile> friends = profiles(rule.await(done -> Facebook.requestFriends(done::call)));

        assertEquals(1, friends.size());
        assertEquals(annPlayerID, friends.get(0).getPlayerID());
        assertEquals("fb-ann", friends.get(0).getFacebookID());
        assertEquals("Ann", friends.get(0).getName());
    }

    @Test
    public void invitersArePlayersWhoSentRequestsAndDeletingRemovesTheirRequests() throws Exception {
        Channels.connect(rule, Channel.Facebook);
        String annPlayerID = friendsAnnWhoPlaysAndBob();
        // Both friends send a request, but only Ann has a player, so only her request should make
        // an inviter.
        GraphStandIn.addAppRequest("fb-ann");
        GraphStandIn.addAppRequest("fb-bob");

        List<FacebookProfile> inviters = profiles(rule.await(done -> Facebook.requestInviters(done::call)));
        assertEquals(1, inviters.size());
        assertEquals(annPlayerID, inviters.get(0).getPlayerID());
        assertEquals("Ann", inviters.get(0).getName());

        // deleteInviters takes player IDs, not Facebook IDs. The second requestInviters then shows
        // that Ann's request is gone from the Graph data, not just hidden for a single call.
        assertSuccess(rule.await(done -> Facebook.deleteInviters(Collections.singletonList(annPlayerID), done::call)));
        assertEquals(0, profiles(rule.await(done -> Facebook.requestInviters(done::call))).size());
    }

    @Test
    public void invitingFriendsReportsWhoTheRequestWentTo() throws Exception {
        Channels.connect(rule, Channel.Facebook);
        friendsAnnWhoPlaysAndBob();

        Object[] answer = rule.await(done -> Facebook.inviteFriends("Come and play", "Invite", done::call));

        assertSuccess(answer);
        // answer[1] holds the Facebook IDs the invite reached, in friend-list order. It includes
        // Bob, who doesn't play, so inviting is not limited to players.
        assertEquals(Arrays.asList("fb-ann", "fb-bob"), answer[1]);
    }

    @Test
    public void statusUpdatePostsTheImageAsPictureDirectlyAndThroughTheFeedDialog() {
        Channels.connect(rule, Channel.Facebook);
        String imageUrl = "https://game.example/stage3.png";

        // This overload takes the message first and stores the message, the image URL as picture,
        // the description and the link on the newest post.
        assertSuccess(rule.await(done -> Facebook.postStatusUpdate("Stage 3 cleared", "Heroes", "A new record",
                "https://game.example/", "Stage 3", imageUrl, done::call)));
        Bundle post = lastPost();
        assertEquals("Stage 3 cleared", post.getString("message"));
        assertEquals(imageUrl, post.getString("picture"));
        assertEquals("A new record", post.getString("description"));
        assertEquals("https://game.example/", post.getString("link"));
        // Posting directly asked for the publish permission, which the user granted.
        assertTrue(com.facebook.Session.getActiveSession().getPermissions().contains("publish_actions"));

        // The second overload takes no message. The entries of the extras map are expected as
        // fields of their own on the post, here ref=stage3, next to picture, description and
        // caption.
        Map<String, String> extras = Collections.singletonMap("ref", "stage3");
        assertSuccess(rule.await(done -> Facebook.postStatusUpdate("Heroes", "A new record", "https://game.example/",
                "Stage 3", imageUrl, extras, done::call)));
        post = lastPost();
        assertEquals(imageUrl, post.getString("picture"));
        assertEquals("A new record", post.getString("description"));
        assertEquals("Stage 3", post.getString("caption"));
        assertEquals("stage3", post.getString("ref"));
    }

    @Test
    public void photoIsPostedAsPng() {
        Channels.connect(rule, Channel.Facebook);
        // A 4x3 bitmap. Decoding the posted bytes back to 4 by 3 shows that the picture field
        // holds complete encoded image bytes rather than a URL.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

        assertSuccess(rule.await(done -> Facebook.postPhoto("My heroes", image, done::call)));

        Bundle photo = lastPost();
        assertEquals("My heroes", photo.getString("message"));
        byte[] png = photo.getByteArray("picture");
        Bitmap posted = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(4, posted.getWidth());
        assertEquals(3, posted.getHeight());
    }

    @Test
    public void deferredAppLinkIsSentAsADeepLinkLog() throws Exception {
        // The query parameters campaignName, adSetName and adName are expected back as
        // Campaign_Name, ADSet_Name and AD_Name in the log entry.
        String link = "mherosgb://stage/3?campaignName=spring&adSetName=heroes&adName=video1";
        // Set before signIn so that the deferred link is already there when the session starts.
        AppLinkData.setDeferredTargetUri(Uri.parse(link));
        rule.signIn();

        // The batch is picked by its raw text and then parsed. Its I_LogDes array holds entries,
        // and each entry has a nested I_LogDes object of its own fields.
        JSONArray entries = new JSONObject(rule.until(batch -> batch.contains("\"I_LogId\":7777")))
                .getJSONArray("I_LogDes");
        JSONObject log = null;
        // Scans every entry and keeps the last one with I_LogId 7777, because a batch can carry
        // other logs alongside it.
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getInt("I_LogId") == 7777) {
                log = entries.getJSONObject(i).getJSONObject("I_LogDes");
            }
        }
        assertEquals(link, log.getString("DeepLink"));
        assertEquals("spring", log.getString("Campaign_Name"));
        assertEquals("heroes", log.getString("ADSet_Name"));
        assertEquals("video1", log.getString("AD_Name"));
        assertEquals("Facebook", log.getString("src_sdk"));
        assertEquals("com.zalvovan.mherosgb", log.getString("app_name"));
    }
}
