/*
 * Drives the forum web view with deep links handed to Session.onNewIntent on a signed-in session.
 * The forum ids are seeded through TermsEndpoints before the link arrives. Each test waits for a
 * ForumWebViewDialog to show, then checks the URL it loaded, the VIEW activity started back toward
 * the caller, and, for the official forum, the log sent on close.
 */
package com.zalvovan.forum.view;

import static com.zalvovan.SignedInSession.await;
import static com.zalvovan.SignedInSession.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.SignedInSession;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.uiview.Pages;

import net.zalvovan.Configuration;
import net.zalvovan.Session;
import net.zalvovan.backend.Backend;
import net.zalvovan.backend.TermsEndpoints;
import net.zalvovan.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForumWebViewTest {
    /** Another kit's deep link reaches the app's activity, which hands it to the session. */
    private static void deepLink(Activity activity, String uri) {
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static Dialog awaitForum() {
        // Only the latest dialog is checked, and it must be both a ForumWebViewDialog and showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof ForumWebViewDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theOfficialForumOpensByDeepLinkClosingTheCallerAndClosesByDeepLink() throws Exception {
        Activity activity = SignedInSession.start();
        TermsEndpoints.putForum(Configuration.getGameCode(), "herocafe");

        // type=1 opens the forum registered for the game code, loaded from /forumWebView/<forum
        // id>. close=promotion makes the activity start a VIEW of the promotion/close URI in the
        // same scheme.
        deepLink(activity, "zalvovans://forum/show?type=1&close=promotion");
        Dialog forum = awaitForum();
        assertEquals(Backend.baseUrl() + "/forumWebView/herocafe", Pages.loadedUrl(forum));
        assertEquals(Uri.parse("zalvovans://promotion/close"), shadowOf(activity).getNextStartedActivity().getData());

        deepLink(activity, "zalvovans://forum/close");
        // Checked right after the close link, with no wait, so closing happens during
        // Session.onNewIntent. The close log with ids 102 and 19 must carry TYPE_OFFICIAL.
        assertFalse(forum.isShowing());
        assertEquals(ForumWebView.TYPE_OFFICIAL, awaitLog(102, 19).getJSONObject("I_LogDes").getInt("type"));
    }

    @Test
    public void aGuildForumClosedByThePlayerCallsTheCallerBack() throws Exception {
        Activity activity = SignedInSession.start();
        String gameCode = Configuration.getGameCode();
        TermsEndpoints.putGuildForum(gameCode, "77");

        // type=2 opens a guild forum: the URL joins the game code and the guildId with an
        // underscore, here "<game code>_77". The callback parameter names the host of the URI
        // started when the player closes the dialog.
        deepLink(activity, "zalvovans://forum/show?type=2&guildId=77&callback=guildkit");
        Dialog forum = awaitForum();
        assertEquals(Backend.baseUrl() + "/forumWebView/" + gameCode + "_77", Pages.loadedUrl(forum));

        // The close button is found by its resource name through Utils.getViewId, and clicking it
        // closes the dialog.
        forum.findViewById(Utils.getViewId(activity, "nm_forum_webview_close")).performClick();
        assertFalse(forum.isShowing());
        assertEquals(Uri.parse("zalvovans://guildkit/callback"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
