/*
 * run starts the back end, calls SessionRule.newScreens, then builds and installs the activity. It
 * then evaluates each non-blank ';'-separated entry of the calls property in turn, printing either
 * the result or the cause of an InvocationTargetException, and settles for settleMs (1000 ms by
 * default) after each entry. invoke walks a call chain from left to right, using the class of each
 * result for the next step. call picks a matching method by name, static-ness and argument count,
 * and value converts each argument text to the parameter's type.
 */
package com.zalvovan.mherosgb;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import net.zalvovan.SessionRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The start command (see the README): on Robolectric, the Android host, it starts the back end's stand-in (the
 * server nmconfiguration.xml's gmc2Url names), launches SRNativeActivity with the app installed (permissions
 * granted), then makes each call given in -Dcalls the way the game's C# scripts make them (a static call by class
 * and method name with string or int arguments, which may go on with calls on what it returned; the argument
 * activity is the launched activity), and prints each return value; the UnityPlayer stand-in prints every
 * UnitySendMessage that comes back. Calls are separated by ';', as in
 * {@code net.zalvovan.Session.createSession(activity);net.zalvovan.Session.getInstance().signIn(null)}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        SessionRule.startBackend();
        SessionRule.newScreens();
        Activity activity = Robolectric.buildActivity(SRNativeActivity.class).setup().get();
        SessionRule.install(activity);
        System.out.println("Started " + SRNativeActivity.class.getName());
        // Defaults to empty, so without the property nothing runs after the launch.
        String calls = System.getProperty("calls", "");
        for (String call : calls.split(";")) {
            if (!call.trim().isEmpty()) {
                try {
                    System.out.println(call.trim() + " returned " + invoke(call.trim(), activity));
                } catch (InvocationTargetException e) {
                    System.out.println(call.trim() + " threw " + e.getCause());
                }
                // Runs after a throw as well, so replies to a failed call are still delivered.
                settle(Long.getLong("settleMs", 1000));
            }
        }
    }

    /**
     * Runs what the call posted to the main thread and each service the app started, as Android would, and lets
     * replies sent from other threads arrive.
     */
    private static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The do-while makes at least one pass even when ms is 0. The 20 ms sleep gives other
        // threads time to post their replies before the next idle.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Services started during the idle, or by an earlier service, are built, created and
            // given a start command one by one until none are queued. The start command uses flags
            // 0 and start id 1.
            while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(service.asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** a.b.Class.method(args) and then .method(args) on each result, in turn. */
    private static Object invoke(String call, Activity activity) throws Exception {
        Object result = null;
        Class<?> type = null;
        String rest = call;
        // For "a.B.m(1).n()": the first pass finds '(' at 5, so the target is "a.B.m", the class
        // is a.B, the method is m with argument "1", and rest becomes ".n()". The second pass
        // calls n with no arguments on the result.
        while (!rest.isEmpty()) {
            int open = rest.indexOf('(');
            // Without '(' the whole remainder is the target and is called with no arguments. For
            // example, "a.B.m" calls m().
            int close = open < 0 ? rest.length() - 1 : closing(rest, open);
            String target = open < 0 ? rest : rest.substring(0, open);
            String inside = open < 0 ? "" : rest.substring(open + 1, close).trim();
            // Splits only at commas followed by an even number of double quotes, which are the
            // commas outside quotes. For example, "\"x,y\", 3" gives two arguments.
            String[] args = inside.isEmpty() ? new String[0] : inside.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            if (type == null) {
                // Only the first step names a class, taken as everything before the last dot of
                // the target.
                type = Class.forName(target.substring(0, target.lastIndexOf('.')));
            }
            String name = target.substring(target.lastIndexOf('.') + 1);
            result = call(type, result, name, args, activity);
            type = result == null ? null : result.getClass();
            rest = rest.substring(close + 1);
            // A null result in the middle of the chain stops with the method's name, since no
            // class is left to look the next method up in.
            if (!rest.isEmpty() && result == null) {
                throw new NullPointerException(name + " returned null in " + call);
            }
        }
        return result;
    }

    /**
     * Returns the first ')' after open that lies outside double quotes. Parentheses are not
     * counted in pairs, so m("a)", 1) closes at the final ')', while an unquoted inner ')' would
     * end the argument list early.
     */
    private static int closing(String text, int open) {
        boolean quoted = false;
        for (int i = open + 1; i < text.length(); i++) {
            if (text.charAt(i) == '"') {
                quoted = !quoted;
            } else if (text.charAt(i) == ')' && !quoted) {
                return i;
            }
        }
        throw new IllegalArgumentException("No ) in " + text);
    }

    private static Object call(Class<?> type, Object on, String name, String[] args, Activity activity)
            throws Exception {
        // A static step searches declared methods, including private ones, which setAccessible
        // opens. A step on a result searches public methods, inherited ones included. Static-ness
        // must match the step. Among overloads with the same argument count, the first in
        // reflection order wins.
        for (Method method : on == null ? type.getDeclaredMethods() : type.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == (on == null)
                    && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = value(args[i].trim(), method.getParameterTypes()[i], activity);
                }
                method.setAccessible(true);
                return method.invoke(on, values);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Object value(String arg, Class<?> type, Activity activity) {
        // A leading quote is stripped together with the last character. Quoted "null" and
        // "activity" stay text, because those checks compare the raw argument. Parameters of types
        // other than int, long, boolean, float and the activity's receive the text as a String.
        String text = arg.startsWith("\"") ? arg.substring(1, arg.length() - 1) : arg;
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class) return Float.parseFloat(text);
        if (arg.equals("activity") && type.isInstance(activity)) return activity;
        return arg.equals("null") ? null : text;
    }
}
