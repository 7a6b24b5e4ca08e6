/*
 * Shared start-up for the tests. start brings up the back end through SessionRule and resets it,
 * drops the previous test's application, builds and installs SRNativeActivity, then creates a
 * session and signs in as a guest. restart repeats only the activity, session and sign-in steps,
 * so whatever the back end holds carries over. The other helpers read what the back end recorded:
 * requests by path, and log batches split into entries. All waiting goes through await, which runs
 * the main looper via SessionRule.until, so the asynchronous answers awaited here are delivered by
 * that looper.
 */
package com.zalvovan;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.mherosgb.SRNativeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.zalvovan.Session;
import net.zalvovan.SessionRule;
import net.zalvovan.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The program's start for the com.zalvovan tests: the back-end stand-in and the install as SessionRule gives them, the game's activity, a session created from it and signed in.
 */
public final class SignedInSession {
    private SignedInSession() {
    }

    /**
     * The order matters: install needs the built activity, createSession must return true before
     * signIn, and signIn uses Session.getInstance().
     */
    public static Activity start() throws Exception {
        SessionRule.startBackend();
        Backend.reset();
        SessionRule.dropPreviousApplication();
        Activity activity = Robolectric.buildActivity(SRNativeActivity.class).setup().get();
        SessionRule.install(activity);
        assertTrue(Session.createSession(activity));
        signIn();
        return activity;
    }

    /**
     * The program's next start on this device (the back end keeps its state): a new activity
     * creates the session, the channel sign-in listener is set, and the player signs in again.
     */
    public static Activity restart(Session.ChannelSignInListener listener) throws Exception {
        // Neither resets the back end nor calls SessionRule.install again, unlike start.
        Activity activity = Robolectric.buildActivity(SRNativeActivity.class).setup().get();
        assertTrue(Session.createSession(activity));
        // Set after createSession and before signIn, so the listener is on the new session while
        // the sign-in runs.
        Session.getInstance().setChannelSignInListener(listener);
        signIn();
        return activity;
    }

    /** A guest sign-in of the session created, which must succeed. */
    private static void signIn() {
        AtomicReference<net.zalvovan.Result> signedIn = new AtomicReference<>();
        // Only the Result is kept; the options argument is ignored.
        Session.getInstance().signIn((result, options) -> signedIn.set(result));
        await(() -> signedIn.get() != null);
        assertTrue(signedIn.get().toString(), signedIn.get().isSuccess());
    }

    /** Runs the main looper until the condition holds (SessionRule.until). */
    public static void await(BooleanSupplier condition) {
        SessionRule.until(condition);
    }

    /** The last request the stand-in received for that path, or null. */
    public static Backend.Call lastCall(String path) {
        Backend.Call last = null;
        // Goes through every call and keeps overwriting, so a later match replaces an earlier one.
        // Paths are compared with equals, so they must match exactly.
        for (Backend.Call call : Backend.calls()) {
            if (call.path.equals(path)) {
                last = call;
            }
        }
        return last;
    }

    /** Every log entry the log server has received, oldest first. */
    public static List<JSONObject> logEntries() throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        for (String batch : Backend.logs()) {
            // Each batch is a JSON object whose I_LogDes array holds the entries. A batch without
            // that array throws JSONException.
            JSONArray list = new JSONObject(batch).getJSONArray("I_LogDes");
            for (int i = 0; i < list.length(); i++) {
                entries.add(list.getJSONObject(i));
            }
        }
        return entries;
    }

    /** The newest log entry of that log id and detail id, after waiting for one. */
    public static JSONObject awaitLog(int logId, int detailId) throws Exception {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        // Each poll parses every batch again and keeps the last match, so among entries with the
        // same ids the newest wins. BooleanSupplier can't throw checked exceptions, so a parse
        // error is rethrown as an AssertionError, which fails the test instead of waiting on.
        await(() -> {
            try {
                for (JSONObject entry : logEntries()) {
                    if (entry.getInt("I_LogId") == logId && entry.getInt("I_LogDetailId") == detailId) {
                        found.set(entry);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found.get() != null;
        });
        return found.get();
    }
}
