package com.zalvovan.mherosgb;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The start command (see the README): on Robolectric, the Android host, it launches SRNativeActivity, then makes
 * each Unity plugin call given in -Dcalls the way the game's C# scripts make them (a static call by class and
 * method name with string or int arguments), and prints each return value; the UnityPlayer stand-in prints every
 * UnitySendMessage that comes back. Calls are separated by ';', as in
 * {@code com.cynovia.common.StartupTiming.mark("game.start");com.cynovia.common.StartupTiming.getReport()}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(SRNativeActivity.class).setup();
        System.out.println("Started " + SRNativeActivity.class.getName());
        String calls = System.getProperty("calls", "");
        for (String call : calls.split(";")) {
            if (!call.trim().isEmpty()) {
                try {
                    System.out.println(call.trim() + " returned " + invoke(call.trim()));
                } catch (InvocationTargetException e) {
                    System.out.println(call.trim() + " threw " + e.getCause());
                }
                settle(Long.getLong("settleMs", 1000));
            }
        }
    }

    /** Runs what the call posted to the main thread, and lets replies sent from other threads arrive. */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static Object invoke(String call) throws Exception {
        int open = call.indexOf('(');
        String target = open < 0 ? call : call.substring(0, open);
        String inside = open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')')).trim();
        String[] args = inside.isEmpty() ? new String[0] : inside.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = value(args[i].trim(), method.getParameterTypes()[i]);
                }
                method.setAccessible(true);
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(call);
    }

    private static Object value(String arg, Class<?> type) {
        String text = arg.startsWith("\"") ? arg.substring(1, arg.length() - 1) : arg;
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class) return Float.parseFloat(text);
        return arg.equals("null") ? null : text;
    }
}
