package com.cynovia.unityplugins;

import android.app.Activity;
import android.view.MotionEvent;

import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.cynovia.common.StartupTiming;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nmss.app.NmssSa;

/**
 * Zalvovan security ({@code NmssSa}) glue for the Unity player.
 *
 * <ul>
 *   <li>{@link #initSecurity(String, String, String)} does not call {@code run()}
 *       inline — it schedules it on a dedicated single-thread executor instead, so the
 *       caller returns immediately.</li>
 *   <li>A single-thread executor is used so that calls to {@code run()} don't race each
 *       other.</li>
 *   <li>{@link #getCertValue(String)} waits up to {@link #RUN_WAIT_MS} for an in-flight
 *       {@code run()} to complete before touching {@code NmssSa.getCertValue};
 *       {@link #getCertValueAsyn(String)} runs on the same executor, after any queued
 *       {@code run()}.</li>
 * </ul>
 */
public class UnityPluginZalvovanSecurity {

    /**
     * Max milliseconds we'll wait for {@code NmssSa.run()} (kicked off by
     * {@link #initSecurity(String, String, String)}) to finish before touching
     * {@code NmssSa.getCertValue}. If the wait times out we log an error and
     * proceed anyway.
     */
    private static final long RUN_WAIT_MS = 3000L;

    /**
     * Dedicated single-thread executor for {@code NmssSa.run()}.
     * - Single thread: prevents concurrent {@code run()} invocations from racing
     *   each other.
     * - Daemon: process can still exit normally at shutdown.
     */
    private static final ExecutorService nmssRunExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // The thread is named so it can be told apart in thread dumps, and made daemon so a
        // pending or hung run() never holds the process open at exit.
        Thread t = new Thread(runnable, "NmssRun");
        t.setDaemon(true);
        return t;
    });

    /** Future of the most recent initSecurity submission. Used by getCertValue waiters. */
    private static volatile Future<?> lastRunFuture = null;

    static {
        Log.Print("Created netmarbles security plugin.");
        Common.addActivityHandler(UnityPluginZalvovanSecurity.class);
    }

    public static void create(Activity act) {
        NmssSa.getInstObj().init(act, null);
    }

    /**
     * Schedules {@code NmssSa.run(svrId)} on {@link #nmssRunExecutor}. Returns
     * immediately.
     */
    public static void initSecurity(String svrId, String appID, String appKey) {
        // Each call replaces the stored future, so getCertValue waits only for the latest
        // submission; earlier ones still run first because the executor has one thread.
        lastRunFuture = nmssRunExecutor.submit(() -> {
            StartupTiming.begin("nmssRun");
            try {
                NmssSa.getInstObj().run(svrId);
            } catch (Throwable t) {
                // Swallow so the game keeps running; only the failure is logged.
                Log.PrintError("[UnityPluginZalvovanSecurity] NmssSa.run failed: " + t);
            } finally {
                // Logged in finally so the elapsed time is printed whether run() returned or
                // threw.
                Log.Print("[UnityPluginZalvovanSecurity] NmssSa.run done in "
                        + StartupTiming.end("nmssRun") + "ms");
            }
        });
    }

    /**
     * Bounded wait for the last {@link #initSecurity} {@code run()} submission to finish.
     * Called from {@link #getCertValue}.
     */
    private static void waitRunBounded(String caller) {
        Future<?> f = lastRunFuture;
        // No submission yet, or already finished, means there is nothing to wait for and no
        // blocking.
        if (f == null || f.isDone()) return;
        try {
            // Timeout, interruption or an execution failure all land in the catch below; in every
            // case the caller goes on without the run having finished.
            f.get(RUN_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.PrintError("[UnityPluginZalvovanSecurity] " + caller
                    + ": NmssSa.run not finished within " + RUN_WAIT_MS + "ms ("
                    + t.getClass().getSimpleName() + ")");
        }
    }

    public static String getCertValue (String certNoList)
    {
        // Blocks the calling thread for at most RUN_WAIT_MS, e.g. up to 3000 ms if run() is still
        // going.
        waitRunBounded("getCertValue");
        return NmssSa.getInstObj().getCertValue(certNoList);
    }

    public static void getCertValueAsyn (String certNoList)
    {
        // Runs on the same single-thread executor as `NmssSa.run`, so the caller's thread
        // is not blocked; the result (empty on failure) is sent to Unity as `OnGetCertValueAsyn`.
        final String certNoListCopy = certNoList;
        // Queued behind any pending run(), so this lookup never starts before an earlier
        // initSecurity has finished, however long that takes.
        nmssRunExecutor.execute(() -> {
            String tCertValue = "";
            try {
                tCertValue = NmssSa.getInstObj().getCertValue(certNoListCopy);
            } catch (Throwable t) {
                Log.PrintError("[UnityPluginZalvovanSecurity] getCertValueAsyn failed: " + t);
            }
            // Sent even after a failure, so Unity always gets exactly one reply per call.
            Common.SendMessageToUnity("OnGetCertValueAsyn", tCertValue);
        } );
    }

    public static void detectAppFalsification(boolean issueDeviceToken, boolean isStart)
    {
        NmssSa.getInstObj().detectApkIntgError(issueDeviceToken, isStart);
    }

    public static void onPause()
    {
        // The instance is checked for null here, unlike in create and getCertValue.
        NmssSa nmss = NmssSa.getInstObj();
        if (nmss != null) {
            nmss.onPause();
        }        
    }

    public static void onResume()
    {
        NmssSa nmss = NmssSa.getInstObj();
        if (nmss != null) {
            nmss.onResume();
        }
    }
    
    public static void onTouchEvent(MotionEvent event)
    {
        // Only action 0 (ACTION_DOWN) is forwarded, so each touch gives one point rather than one
        // per move or up event.
        if (event.getAction() == 0) {
            float x = event.getX();
            float y = event.getY();

            NmssSa nmss = NmssSa.getInstObj();
            if (nmss != null)
                nmss.GetPoint(x, y);

            Log.Print("[UnityPluginZalvovanSecurity] : onTouchEvent x : " + x + ", y : " + y);
        }
    }
}
