/*
 * Drives EcaManager's adult verification through its web page. The first check opens a dialog, and
 * the test posts the page's form as a browser would, follows the server's redirect and then the
 * close link. The listener hears opened and then closed with VERIFIED. A second check closes at
 * once with the same result and shows no page. Verification records each callback as a string, so
 * the whole sequence can be compared.
 */
package com.zalvovan.uiview.tos.eca;

import static com.zalvovan.SignedInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;

import com.zalvovan.SignedInSession;
import com.zalvovan.uiview.AdultVerificationListener;
import com.zalvovan.uiview.Pages;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalvovan.EveryZalvovanTest;
import net.zalvovan.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcaManagerTest {
    private static final class Verification implements AdultVerificationListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onClosed(int resultCode, String resultMessage, boolean isEntryAllowed, String status) {
            // Only the code, entry flag and status go into the closed entry; the message is left
            // out, so the assertions do not depend on its text.
            events.add("closed " + resultCode + " " + isEntryAllowed + " " + status);
        }

        @Override
        public void onOpened() {
            events.add("opened");
        }

        @Override
        public void onFailed(int resultCode, String resultMessage, boolean isEntryAllowed, String status) {
            events.add("failed " + resultCode + " " + resultMessage);
        }
    }

    /** The page's form posted as a browser does; the server's redirect is where the page goes next. */
    private static String submit(String action, Uri page) throws Exception {
        // Copies gameCode, playerId and accessToken from the loaded page's query into the form
        // body; the values are joined without URL encoding.
        String form = "gameCode=" + page.getQueryParameter("gameCode") + "&playerId=" + page.getQueryParameter("playerId")
                + "&accessToken=" + page.getQueryParameter("accessToken");
        HttpURLConnection connection = EveryZalvovanTest.post(action, form, null);
        // 302 is asserted so that Location is the redirect target; EveryZalvovanTest.post does not
        // follow redirects.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void thePageVerifiesAPlayerWhoNeedsItAndIsNotShownOnceVerified() throws Exception {
        SignedInSession.start();

        Verification first = new Verification();
        EcaManager.INSTANCE.checkAdultVerification(first);
        await(() -> first.events.contains("opened"));
        Dialog dialog = Pages.dialog();
        Uri page = Uri.parse(Pages.loadedUrl(dialog));
        // Clearing the query compares only scheme, host and path; the query carries the player's
        // values, which submit posts below.
        assertEquals(Backend.baseUrl() + "/termsKwsWeb", page.buildUpon().clearQuery().build().toString());
        // The redirect target is handed to the web view's client, and the SDK taking it (true) is
        // asserted.
        assertTrue(Pages.navigate(dialog, submit(Backend.baseUrl() + "/termsKwsWeb/verify", page)));
        // The close link ends the page, after which the listener hears closed, the second event.
        assertTrue(Pages.navigate(dialog, "zalvovans://nmwebview/close"));
        await(() -> first.events.size() == 2);
        assertEquals("closed 0 true VERIFIED", first.events.get(1));

        Verification again = new Verification();
        EcaManager.INSTANCE.checkAdultVerification(again);
        // Any first event ends the wait. The full list then shows that there was no "opened": a
        // verified player gets no page.
        await(() -> !again.events.isEmpty());
        assertEquals("[closed 0 true VERIFIED]", again.events.toString());
    }
}
