/*
 * Drives the SDK's WebView entry point with each kind of Contents and checks what a listener
 * hears. show() builds a WebView with an Events recorder as its listener and returns the recorder.
 * Events arrive asynchronously, so each test waits for a "STATE code" string before it touches the
 * dialog. The tests cover four things: the SDK's own page dialog with its custom-scheme links, a
 * second show while a page is open, and close(); the forum dialog closed by a deep link; the
 * notice screen, checked through the paths recorded in Backend.calls(); and the promotion screen.
 */
package com.zalvovan.uiview;

import static com.zalvovan.SignedInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.SignedInSession;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalvovan.Configuration;
import net.zalvovan.Session;
import net.zalvovan.backend.Backend;
import net.zalvovan.backend.TermsEndpoints;
import net.zalvovan.popup.impl.PopupImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /** The states a WebView listener heard, with the result code of each. */
    private static final class Events implements OnWebViewEventListener {
        /**
         * Copy-on-write because the listener may be called on another thread while the test thread
         * polls and prints the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(WebViewState state, WebViewResult result) {
            // Each event is stored as the state name, a space and the numeric result code, e.g.
            // "OPENED 0", which is the form that await and the assertions compare against.
            events.add(state + " " + result.getResultCode());
        }

        void await(String event) {
            // Polls until this exact string appears; the same state with a different result code
            // does not match.
            SignedInSession.await(() -> events.contains(event));
        }
    }

    private static Events show(Contents contents) {
        Events events = new Events();
        // The page is shown at once; the returned recorder holds events from this show only.
        WebView.contents(contents).listener(events).show();
        return events;
    }

    @Test
    public void aPageIsShownInTheOwnViewAndClosedByWebViewClose() throws Exception {
        SignedInSession.start();
        String url = Backend.baseUrl() + "/termsPage/event";

        Events page = show(new CommonWebView(url));
        page.await("OPENED 0");
        Dialog dialog = Pages.dialog();
        assertEquals(url, Pages.loadedUrl(dialog));
        // The custom-scheme link is taken by the SDK (true) and reported as REWARDED. An ordinary
        // back-end page returns false, is left to the web view and adds no event.
        assertTrue(Pages.navigate(dialog, "zalvovans://nmwebview/reward"));
        assertFalse(Pages.navigate(dialog, Backend.baseUrl() + "/termsPage/next"));
        // Comparing the whole list pins the order and shows that the ordinary navigation added
        // nothing.
        assertEquals("[OPENED 0, REWARDED 0]", page.events.toString());

        // A second show while the first page is still open is refused, and only the new listener
        // hears FAILED. The expected code comes from WebViewResult.create with
        // KIND_ALREADY_SHOWING, so the test does not hard-code its number.
        Events second = show(new CommonWebView(url));
        second.await("FAILED " + WebViewResult.create(WebViewResult.KIND_ALREADY_SHOWING, 0).getResultCode());

        // close() is static and acts on the page that is showing; the first listener is the one
        // that hears CLOSED.
        WebView.close();
        page.await("CLOSED 0");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theOfficialForumContentsShowTheForumCalledBackByDeepLinkAndClosedByWebViewClose() throws Exception {
        Activity activity = SignedInSession.start();
        // Sets the forum name the back end gives this game; the expected URL below ends with it.
        TermsEndpoints.putForum(Configuration.getGameCode(), "herocafe");

        Events called = show(new Forum.Official());
        called.await("OPENED 0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ForumWebViewDialog);
        assertEquals(Backend.baseUrl() + "/forumWebView/herocafe", Pages.loadedUrl(dialog));
        // The callback deep link reaches the session as a new intent, as when the game's activity
        // receives it, and the forum closes with CLOSED 0.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("zalvovans://forum/callback")));
        called.await("CLOSED 0");
        dialog.onBackPressed();

        // A second official forum opens once the first has closed; this one is closed through
        // WebView.close instead of the deep link.
        Events closed = show(new Forum.Official());
        closed.await("OPENED 0");
        WebView.close();
        closed.await("CLOSED 0");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The paths the server was asked for since the given number of calls. */
    private static List<String> pathsSince(int count) {
        List<String> paths = new CopyOnWriteArrayList<>();
        List<Backend.Call> calls = Backend.calls();
        for (Backend.Call call : calls.subList(count, calls.size())) {
            paths.add(call.path);
        }
        return paths;
    }

    @Test
    public void noticeAndPromotionContentsGoToTheirScreens() throws Exception {
        Activity activity = SignedInSession.start();
        String gameCode = Configuration.getGameCode();

        // The call count before the show marks where this screen's requests begin.
        int count = Backend.calls().size();
        Events notice = show(new Notice.Intro());
        // Any event ends the wait, whether it is an open or a failure; only the request path is
        // checked.
        await(() -> !notice.events.isEmpty());
        assertTrue(pathsSince(count).contains("/webview/mobileNotice/" + gameCode + "/getNoticeCount"));

        // The main promotion (an image page) shows once its page and image are downloaded.
        await(() -> new File(activity.getFilesDir(), "1.html").exists()
                && new File(activity.getFilesDir(), "mherosgb-1.png").exists());
        // Shown only after both files exist, so the image page has what it needs when it opens.
        Events promotion = show(new Promotion.Main());
        promotion.await("OPENED 0");
        // The promotion is shown in the dialog that PopupImpl holds, the same instance as the
        // latest showing dialog.
        assertSame(PopupImpl.getInstance().getWebViewDialog(), Pages.dialog());
    }
}
