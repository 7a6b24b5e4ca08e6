/*
 * Gives tests a way to drive the plugins as the game's scripts would. start() clears the static
 * state left in the plugins and SDK, starts and resets the back end, and builds the launcher
 * through Robolectric. call() then finds a static method by name through reflection, invokes it
 * and drains the main looper so that posted work has run. message() and messages() read back what
 * was sent to Unity. The per-name read counter is shared by every message() call and is cleared by
 * start() and clearMessages(). start() must come before newIntent(), call() or messages(), because
 * they rely on the launcher and the plugin state it creates.
 */
package com.cynovia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.googleplus.GooglePlusImpl;
import com.zalvovan.mherosgb.SRNativeActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.SessionRule;
import net.zalvovan.backend.Backend;
import net.zalvovan.impl.ConfigurationImpl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game as its C# scripts run it, for the Unity plugins' tests: the launcher started (Common.onCreate creates the
 * plugins), the back end's stand-in for the SDK, and the plugins called as AndroidJavaClass.CallStatic calls them,
 * by class and method name with string, int, long, float or boolean arguments. What they send back through
 * UnitySendMessage is read from the UnityPlayer stand-in.
 */
public final class Game {
    /**
     * Controller of the launcher built by the latest start(); newIntent() delivers through it, so
     * calling that before any start() dereferences null.
     */
    private static ActivityController<SRNativeActivity> launcher;
    /** How many messages of each method name the test has read. */
    private static final Map<String, Integer> read = new HashMap<>();

    private Game() {
    }

    public static SRNativeActivity start() throws Exception {
        // start(Intent) passes the null straight through to buildActivity.
        return start(null);
    }

    /** A new process: the launcher started with the intent (or as the launcher icon starts it), nothing sent yet. */
    public static SRNativeActivity start(Intent intent) throws Exception {
        // Plugin and SDK statics from the previous test are reset before the activity exists, so
        // its onCreate does not pick up old objects.
        newProcess();
        // Back end calls come before the activity is built, so onCreate already finds them done.
        SessionRule.startBackend();
        Backend.reset();
        // Cleared before setup, so messages sent during onCreate and the first resume, such as
        // OnPushClicked, are the first ones message() returns.
        clearMessages();
        // setup() drives create, start, resume and visible, so the plugins exist when it returns.
        launcher = Robolectric.buildActivity(SRNativeActivity.class, intent).setup();
        SRNativeActivity activity = launcher.get();
        // Ordered after setup(), so the configuration is read from the XML again whatever the
        // previous test or the launch left in the singleton.
        readConfiguration();
        // Given the activity last, once it is fully resumed.
        SessionRule.install(activity);
        return activity;
    }

    /** start(), then the game's first calls: the zone (which creates the session) and a guest sign-in. */
    public static SRNativeActivity signIn() throws Exception {
        SRNativeActivity activity = start();
        // setZone must come first, because the session that sign-in uses is created by it.
        call("UnityPluginZalvovanS.setZone", "real");
        call("UnityPluginZalvovanS.signIn");
        // Blocks until sign-in has answered and consumes that message, so a test's own
        // message("OnSignIn") would wait for a second one.
        message("OnSignIn");
        return activity;
    }

    /**
     * Matches parameters to arguments by count and by type. A primitive parameter is compared
     * through its wrapper because the arguments arrive boxed: int accepts an Integer 4, but not a
     * Long. A null argument is accepted for any parameter.
     */
    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // MethodType.wrap maps a primitive to its wrapper class, for example int.class to
            // Integer.class.
            Class<?> type = types[i].isPrimitive()
                    ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** An intent for the running launcher (single top), as a notification, a shortcut or a link sends one. */
    public static void newIntent(Intent intent) {
        // Reaches the running activity's onNewIntent; the looper is then drained so the plugins'
        // reaction has run before the test checks it.
        launcher.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A static call by class and method name (a class of com.cynovia.unityplugins, or fully qualified); private
     * methods are reached too, as JNI reaches them.
     */
    public static Object call(String target, Object... args) throws Exception {
        // The last dot splits class from method. For "UnityPluginZalvovanS.setZone" the class part
        // has no dot, so it is prefixed with com.cynovia.unityplugins.
        // "com.cynovia.common.Common.SendMessageToUnity" is loaded as given. A target with no dot
        // gives -1 here, and substring throws.
        int dot = target.lastIndexOf('.');
        String className = target.substring(0, dot);
        Class<?> type = Class.forName(className.indexOf('.') < 0 ? "com.cynovia.unityplugins." + className : className);
        // The first static method whose name and parameter types fit is invoked; with overloads,
        // the order of getDeclaredMethods, which reflection does not specify, decides.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && takes(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the method's own exception instead of the reflective wrapper, so
                    // tests see the plugin's exception type.
                    throw (Exception) e.getCause();
                } finally {
                    // Runs whether or not the call threw, so work the plugin posted to the main
                    // thread is done before the caller continues.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        // Reached when no static method of that name accepted the arguments.
        throw new NoSuchMethodException(target);
    }

    /** Waits for the next message to Unity by that method name that this test has not read yet, and gives its text. */
    public static String message(String method) {
        // The read count is the index of the next unread message. After two message("OnSignIn")
        // calls it is 2, so the third call waits until a third OnSignIn is listed. The count only
        // advances once the message exists.
        int next = read.getOrDefault(method, 0);
        SessionRule.until(() -> sent(method).size() > next);
        read.put(method, next + 1);
        return sent(method).get(next);
    }

    /** Forgets the messages sent so far. */
    public static void clearMessages() {
        // Both are cleared together; clearing only the list would leave counts pointing past its
        // new end, and message() would skip new messages.
        UnityPlayer.clearMessages();
        read.clear();
    }

    /**
     * The texts sent to Unity by that method name, oldest first, once every message queued so far has gone out
     * (Common sends them in order from one thread, so a marker sent after them arrives after them).
     */
    public static List<String> messages(String method) throws Exception {
        // nanoTime makes the marker unique, so a marker from an earlier flush cannot end this
        // wait.
        String marker = "flush-" + System.nanoTime();
        // Sent by the same method the plugins use, so it queues behind their messages.
        call("com.cynovia.common.Common.SendMessageToUnity", "Flushed", marker);
        SessionRule.until(() -> sent("Flushed").contains(marker));
        // The full list for the name, including messages already taken by message().
        return sent(method);
    }

    /**
     * Rebuilt from the recorded messages on every call; each entry is [object, method, text]. Any
     * message aimed at an object other than "Plugin Callback Object" fails the test here, naming
     * that object.
     */
    private static List<String> sent(String method) {
        List<String> texts = new ArrayList<>();
        for (String[] message : UnityPlayer.getMessages()) {
            assertTrue(message[0], message[0].equals("Plugin Callback Object"));
            if (message[1].equals(method)) {
                texts.add(message[2]);
            }
        }
        return texts;
    }

    /** The settings of res/xml/nmconfiguration.xml, as a new process reads them (the zone set by a test is gone). */
    public static void readConfiguration() throws Exception {
        // initWithXml is private and is run on the existing singleton, so every holder of
        // getInstance() sees the reread values.
        Method initWithXml = ConfigurationImpl.class.getDeclaredMethod("initWithXml");
        initWithXml.setAccessible(true);
        initWithXml.invoke(ConfigurationImpl.getInstance());
    }

    /** What a new process starts without: the plugins' and the SDK's hold on the previous test's application. */
    private static void newProcess() throws Exception {
        // Each field below is found by name through reflection; if a field is renamed,
        // getDeclaredField throws NoSuchFieldException and every start() fails.
        SessionRule.dropPreviousApplication();
        // googleAuth belongs to the GooglePlusImpl singleton, so it is cleared on that instance
        // rather than through set(), which only handles statics.
        Field googleAuth = GooglePlusImpl.class.getDeclaredField("googleAuth");
        googleAuth.setAccessible(true);
        googleAuth.set(GooglePlusImpl.getInstance(), null);
        set("com.cynovia.unityplugins.UnityPluginZalvovanS", "session", null);
        set("com.cynovia.unityplugins.UnityPluginCommon", "flag", true);
        set("com.cynovia.unityplugins.UnityPluginCommon", "loadingLayout_", null);
        set("com.cynovia.unityplugins.UnityPluginShortcut", "isCreated", false);
        set("com.cynovia.common.Common", "handler_", null);
    }

    /**
     * Static fields only: Field.set with a null receiver works just for static fields.
     */
    private static void set(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
