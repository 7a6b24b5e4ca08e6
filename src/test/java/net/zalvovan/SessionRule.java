/*
 * Every test passes through before, which prepares the Backend, the activity, the SDK singletons
 * and the install in that order. The test's waits, through await and both forms of until, all come
 * down to one loop: it idles the main looper and polls a condition every 10 ms, up to TIMEOUT_MS.
 * after waits the same way for the session's thread pool to drain. Most resetting goes through
 * set, which writes private fields by reflection, so renaming such a field in the SDK breaks the
 * rule at run time, not at compile time.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalvovan.mherosgb.SRNativeActivity;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.zalvovan.backend.Backend;
import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.impl.log.QueueFile;
import net.zalvovan.popup.impl.PopupImpl;
import net.zalvovan.uiview.UiViewImpl;
import net.zalvovan.util.DialogUtility;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Runs the net.zalvovan SDK as the game does, against the back end's stand-in (stubs/net/zalvovan/backend). Use it
 * as {@code @Rule public final SessionRule rule = new SessionRule();} in a Robolectric test.
 * <p>
 * Before each test it starts the stand-in if this JVM has not yet (startBackend: once, before any TLS use, as the
 * stand-in makes the JVM trust its certificate), forgets its players, logs and calls (Backend.reset()), launches the
 * game's activity SRNativeActivity and installs the app (install: the manifest's permissions granted, an Android
 * ID). A test then calls createSession() and signIn(), or the SDK's API itself, and waits for listeners with
 * await(), for log batches or any condition with until(); these run the main looper the SDK posts its answers to.
 * <p>
 * Each test is a fresh install in a new process, as Robolectric gives it a new application and files. The SDK's
 * singletons outlive a test (Robolectric keeps its class loader for the whole run), so the rule drops what they hold
 * of the previous test's application (preferences, the log queue file, contexts), and each test creates the session
 * again from its own activity. Settings a test changes through Configuration stay for the run: restore them.
 */
public class SessionRule extends ExternalResource {
    /**
     * Ten seconds: the limit for every until and await, and for the wait in after.
     */
    public static final long TIMEOUT_MS = 10000;

    /** The game's activity, launched for this test. */
    public SRNativeActivity activity;

    /** What a listener is handed to: it keeps the values the SDK answers with. */
    public interface Done {
        /**
         * Takes varargs, so one method reference fits listeners of any arity. await keeps the
         * whole array, so answer[0] is the listener's first argument.
         */
        void call(Object... values);
    }

    public interface Async {
        /**
         * start may throw. await turns a thrown exception into an AssertionError, which fails the
         * test.
         */
        void start(Done done) throws Exception;
    }

    @Override
    protected void before() throws Throwable {
        // startBackend must run before install. install compares Backend.port() with DEFAULT_PORT
        // to decide whether to point the SDK at another port.
        startBackend();
        Backend.reset();
        activity = Robolectric.buildActivity(SRNativeActivity.class).setup().get();
        newProcess();
        install(activity);
    }

    /** Lets the SDK's background work of this test end before Robolectric tears its application down. */
    @Override
    protected void after() {
        // The looper keeps idling while this waits, so tasks that post back to the main thread can
        // still finish. Work still running after TIMEOUT_MS fails the test.
        until(() -> SessionImpl.getInstance().getThreadPool().getActiveCount() == 0);
    }

    /**
     * Starts the stand-in once per JVM on the port nmconfiguration.xml's gmc2Url names (18080), or, when another run
     * on this machine holds that port, on the next free one of 18180, 18280, ... (install then points the SDK there).
     */
    public static void startBackend() throws Exception {
        // The loop ends once Backend.port() is non-negative, meaning a start succeeded. In later
        // tests the port is already set, so the body never runs. Ports step by 100 from
        // DEFAULT_PORT. Bind failures are retried up to DEFAULT_PORT + 5000, and the BindException
        // at the next port after that is rethrown.
        for (int port = Backend.DEFAULT_PORT; Backend.port() < 0; port += 100) {
            try {
                Backend.start(port);
            } catch (BindException e) {
                if (port > Backend.DEFAULT_PORT + 5000) {
                    throw e;
                }
            }
        }
    }

    /**
     * What installing the app on a device gives: the permissions the manifest asks for, granted, and an Android ID
     * (Robolectric's device has none; the SDK sends it as the device's key). Points the SDK at the stand-in when that
     * runs on another port than gmc2Url's.
     */
    public static void install(Activity activity) throws Exception {
        // Grants every permission the manifest requests, so the SDK's permission checks pass as
        // they would on an installed app.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A new random 64-bit value per test, so each test looks like a new device. toHexString
        // drops leading zeros, so the ID can be shorter than 16 digits.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        if (Backend.port() != Backend.DEFAULT_PORT) {
            // The current Configuration context is saved and put back afterwards, so redirecting
            // the URL leaves the context as newProcess left it.
            android.content.Context context = Configuration.getContext();
            Configuration.setContext(activity); // ConfigurationImpl reads nmconfiguration.xml when first used
            Configuration.setGMC2Url(Backend.gmc2Url());
            Configuration.setContext(context);
        }
    }

    /** What a new process starts without: the SDK's hold on the previous test's application. */
    private void newProcess() throws Exception {
        // The singletons must let go of the previous application before this test's activity is
        // handed to the configuration.
        dropPreviousApplication();
        Configuration.setContext(activity); // ConfigurationImpl reads nmconfiguration.xml when first used
        set(ConfigurationImpl.class, ConfigurationImpl.getInstance(), "context", activity);
        Configuration.setContext(null);
    }

    /**
     * What a new process starts without, of the SDK's hold on the previous test's application: the preferences of
     * the session, popup and customer support data, the log queue file, the trace log switch, and the screens
     * (newScreens).
     */
    public static void dropPreviousApplication() throws Exception {
        set(SessionDataManager.class, null, "preference", null);
        set(Class.forName("net.zalvovan.popup.impl.DataManager"), null, "preference", null);
        set(Class.forName("net.zalvovan.customersupport.impl.CustomerSupportDataManager"), null, "preference", null);
        set(QueueFile.class, QueueFile.getInstance(), "fileObjectQueue", null);
        // A static flag: a test that switched trace logging on would otherwise leave it on for the
        // next test.
        Log.useTraceLog = false;
        newScreens();
    }

    /**
     * What a new process starts without, of the SDK's screens (UiView): a popup request in flight (one whose answer
     * reached the previous test's application never ends), a notice or promotion view taken as open, a quick menu,
     * a run-or-install popup. The screens' fullscreen keyboard watch is off: on Android 15 it sets the window's
     * fullscreen flag again on every layout pass, which asks for another pass, so Robolectric's looper never idles.
     */
    public static void newScreens() throws Exception {
        // A static setting, so it stays off for the rest of the run once the first test has
        // cleared it.
        Configuration.IS_CLEAR_FULLSCREEN = false;
        set(PopupImpl.class, PopupImpl.getInstance(), "popupStatus", 0);
        set(PopupImpl.class, PopupImpl.getInstance(), "isCalledNotice", false);
        set(PopupImpl.class, PopupImpl.getInstance(), "isCalledPromotion", false);
        set(UiViewImpl.class, UiViewImpl.getInstance(), "quickMenuView", null);
        // A static flag: a popup shown in one test would otherwise still count as shown in the
        // next.
        DialogUtility.isShowPopup = false;
    }

    private static void set(Class<?> type, Object instance, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones, and
        // instance is null for static fields. A missing field throws NoSuchFieldException out of
        // before.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(instance, value);
    }

    /** Session.createSession from the game's activity, then waits until the GMC2 constants have arrived. */
    public Session createSession() {
        // createSession must return true. The status leaves INITIALIZING once the constants have
        // arrived, and a session stuck there fails after TIMEOUT_MS.
        assertTrue("createSession", Session.createSession(activity));
        until(() -> SessionImpl.getInstance().getStatus() != SessionImpl.SessionStatus.INITIALIZING);
        return Session.getInstance();
    }

    /** createSession, then a guest sign-in that must succeed. */
    public Session signIn() {
        Session session = createSession();
        // A guest sign-in whose listener Result must have code 0.
        assertSuccess(await(done -> session.signIn(done::call)));
        return session;
    }

    /** The values a listener got start with a Result of code 0 (success). */
    public static void assertSuccess(Object[] answer) {
        // The Result's toString is the failure message, so a failed call shows its own text. A
        // first element that isn't a Result throws ClassCastException.
        assertEquals(answer[0].toString(), 0, ((Result) answer[0]).getCode());
    }

    /** Starts an SDK call and returns the values its listener got, running the main looper meanwhile. */
    public static Object[] await(Async async) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        try {
            // await returns on the listener's first call. A later call still overwrites the
            // reference, but the returned array has already been taken.
            async.start(answer::set);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // An SDK call that never calls its listener fails here after TIMEOUT_MS.
        until(() -> answer.get() != null);
        return answer.get();
    }

    /** Waits for a log batch the stand-in accepted that matches, and returns its JSON. */
    public String until(Predicate<String> logBatch) {
        AtomicReference<String> found = new AtomicReference<>();
        until(() -> {
            // Each pass rescans every log the Backend holds since its reset, so a batch accepted
            // before the wait began also matches. findFirst takes the first match in
            // Backend.logs() order.
            Backend.logs().stream().filter(logBatch).findFirst().ifPresent(found::set);
            return found.get() != null;
        });
        return found.get();
    }

    /** Runs the main looper until the condition holds; fails after TIMEOUT_MS. */
    public static void until(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass idles the looper and then checks, so a
        // condition that is already true returns after one idle without sleeping.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the SDK");
            }
            try {
                // The 10 ms pause gives background threads time to progress between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
