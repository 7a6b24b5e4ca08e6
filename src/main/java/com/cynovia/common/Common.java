/*
 * Static helpers that connect a Unity-hosted Android activity to Java-side plugin code. Host
 * lifecycle events are fanned out by reflection to registered handler classes, in registration
 * order. Each handler may declare public static methods whose names and parameters match the
 * event. The handler list is shared and guarded by its own monitor. Messages to Unity pass through
 * one daemon thread so they arrive in call order, while the remaining members wrap resources,
 * permissions, cookies, URL encoding and bitmap encoding, mostly through
 * UnityPlayer.currentActivity, which must be set first.
 */
package com.cynovia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import com.zalvovan.core.ActivityManager;
import net.zalvovan.util.CookieHelper;
import com.cynovia.unityplugins.UnityPluginCommon;
import com.cynovia.unityplugins.UnityPluginFirebase;
import com.cynovia.unityplugins.UnityPluginGooglePlus;
import com.cynovia.unityplugins.UnityPluginZalvovanS;
import com.cynovia.unityplugins.UnityPluginShortcut;
import com.cynovia.unityplugins.UnityPluginThirdParty;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Common {

    /**
     * Name of the Unity GameObject that receives every message sent by SendMessageToUnity, on both
     * the queued path and the synchronous fallback.
     */
    public static final String unity_ = "Plugin Callback Object";
    /**
     * Upper-case hex alphabet indexed by a nibble value from 0 to 15; urlEncode uses it to write
     * the two digits after each percent sign.
     */
    static final String HEX_DIGITS = "0123456789ABCDEF";
    public static final boolean UNUSE_SECURITY = false;

    // [unity_] GameObject 에 대한 SendMessage 호출을 단일 데몬 스레드에서 순서대로 처리합니다.
    private static final long SLOW_SEND_WARN_MS = 1000;
    private static final String TAG = "Common";
    /**
     * A single worker thread runs queued Runnables strictly one after another in submission order,
     * and marking it daemon keeps it from holding the process alive.
     */
    private static final ExecutorService unityMessageExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "UnityCallback");
                t.setDaemon(true);
                return t;
            });

    /**
     * Lazily builds a Handler bound to the main looper of the current Unity activity and reuses it
     * afterwards, so the first call needs UnityPlayer.currentActivity to be set.
     */
    public static Handler getHandler() {
        if (handler_ == null) {
            handler_ = new Handler(UnityPlayer.currentActivity.getMainLooper());
        }
        return handler_;
    }

    /**
     * Activity.runOnUiThread runs the action at once when already on the UI thread, otherwise it
     * posts it to the UI queue.
     */
    public static void runOnUiThred(Runnable action) {
        UnityPlayer.currentActivity.runOnUiThread(action);
    }

    /**
     * Posts through the shared main-looper Handler, so the action runs on the UI thread no sooner
     * than delayMillis later.
     */
    public static void runOnUiThredDelayed(Runnable action, long delayMillis) {
        getHandler().postDelayed(action, delayMillis);
    }

    /**
     * Registers a class whose public static lifecycle methods are later found by reflection; null
     * is ignored, and Vector allows duplicates, so a class added twice is called twice per event.
     */
    public static void addActivityHandler(Class<?> handler) {
        if (handler == null) {
            return;
        }

        synchronized (activityHandlerList) {
            activityHandlerList.add(handler);
        }
    }

    /**
     * Vector.remove drops only the first matching entry, so a class added twice needs two calls to
     * be fully removed.
     */
    public static void removeActivityHandler(Class<?> handler) {
        if (handler == null) {
            return;
        }

        synchronized (activityHandlerList) {
            activityHandlerList.remove(handler);
        }
    }

    /**
     * Creates the plugin objects in this fixed order; it does not touch the handler list.
     */
    public static void onCreate() {
        UnityPluginCommon.create();
        UnityPluginZalvovanS.create();
        UnityPluginGooglePlus.create();
        UnityPluginThirdParty.create();
        UnityPluginFirebase.create();
        UnityPluginShortcut.create();
    }

    /**
     * Asks each registered class for a public no-argument onStart, which getMethod also finds when
     * inherited. A class without one throws NoSuchMethodException, which is swallowed so the class
     * is skipped quietly. Any other failure is printed and the loop moves on to the next class.
     */
    public static void onStart() {
        // The list's monitor is held for the whole loop, so add or remove from another thread
        // waits until dispatch finishes.
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onStart");
                    if (method == null) {
                        continue;
                    }

                    // A null receiver works only for static methods; an exception thrown inside
                    // the handler arrives wrapped in InvocationTargetException and is printed.
                    method.invoke(null);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same reflective dispatch as onStart, for a public static no-argument onStop.
     */
    public static void onStop() {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onStop");
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same reflective dispatch as onStart, for a public static no-argument onDestroy.
     */
    public static void onDestroy() {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onDestroy");
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Offers the back press to handlers in registration order and stops at the first that returns
     * true, so later handlers never see it; returns false when none claims it. For example, with A
     * returning false then B returning true, both run and the result is true.
     */
    public static boolean onBackPressed() {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onBackPressed");
                    if (method == null) {
                        continue;
                    }

                    // The result is cast and unboxed to boolean; a void or null return, or one
                    // that is not a Boolean, fails here, is printed by the catch, and counts as
                    // not handled.
                    if ((boolean) method.invoke(null)) {
                        return true;
                    }
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Same reflective dispatch as onStart, for a public static no-argument onPause.
     */
    public static void onPause() {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onPause");
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same reflective dispatch as onStart, for a public static no-argument onResume.
     */
    public static void onResume() {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onResume");
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up onActivityResult(int, int, Intent) by exact parameter types, so a handler declaring
     * Integer parameters instead of int is not found and is skipped.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onActivityResult", int.class, int.class, Intent.class);
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null, requestCode, resultCode, data);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same dispatch, for a public static onNewIntent taking one Intent.
     */
    public static void onNewIntent(Intent intent) {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onNewIntent", Intent.class);
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null, intent);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same dispatch, for a public static onSaveInstanceState taking one Bundle; handlers receive
     * the same Bundle object the host passed in.
     */
    public static void onSaveInstanceState(Bundle savedInstanceState) {
        synchronized (activityHandlerList) {
            for (Class<?> handler : activityHandlerList) {
                try {
                    Method method = handler.getMethod("onSaveInstanceState", Bundle.class);
                    if (method == null) {
                        continue;
                    }

                    method.invoke(null, savedInstanceState);
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when activity is non-null, the permission name is non-empty and
     * checkCallingOrSelfPermission reports it granted; a denied permission logs a warning. It
     * never prompts the user.
     */
    public static boolean checkPermission(Activity activity, String permission) {

        if (activity == null) {
            return false;
        }

        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        int res = activity.checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            Log.PrintWarning("The following permision is required. Please edit AndroidManifest.xml to fix this issue. : " + permission);
            return false;
        }
    }

    public static String getString(Activity a, String stringName, Object... formatArg) {

        // getIdentifier returns 0 when no string resource of that name exists in the app package,
        // and that case becomes an empty string instead of a lookup failure in getString.
        int resId = a.getResources().getIdentifier(stringName, "string", a.getPackageName());
        if (resId == 0) {
            return "";
        }

        // formatArg fills the format specifiers in the resource text, for example a resource
        // "Level %1$d" with argument 3 yields "Level 3".
        String s = a.getString(resId, formatArg);
        if (s == null) {
            return "";
        }

        return s;
    }

    /**
     * Returns 0 when no string resource has that name.
     */
    public static int getStringResId(Activity a, String stringName) {
        int getResId = a.getResources().getIdentifier(stringName, "string", a.getPackageName());
        return getResId;
    }

    /**
     * Returns 0 when no drawable resource has that name.
     */
    public static int getDrawableResId(Activity a, String stringName) {
        int getResId = a.getResources().getIdentifier(stringName, "drawable", a.getPackageName());
        return getResId;
    }

    /**
     * Reads versionName from the app's own PackageInfo; if the package lookup fails the stack
     * trace is printed and the empty initial value is returned.
     */
    public static String getBundleVersion(Activity activity) {

        String currentVersion = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            currentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        return currentVersion;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application context's ContentResolver, which
     * needs UnityPlayer.currentActivity to be set.
     */
    public static String getAndroidID() {
        String android_id = Settings.Secure.getString(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * A null name or value, or a null activity from ActivityManager, returns without writing
     * anything. Otherwise the same name and value pair is passed to CookieHelper once for each of
     * four domain strings, the bare and leading-dot forms of two hosts.
     */
    public static void setCookie(String cookieName, String cookieValue) {

        if (cookieName == null || cookieValue == null) {
            return;
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        CookieHelper.setCookie(activity, "zalvovan.net", cookieName, cookieValue);
        CookieHelper.setCookie(activity, ".zalvovan.net", cookieName, cookieValue);
        CookieHelper.setCookie(activity, "zalvovan.com", cookieName, cookieValue);
        CookieHelper.setCookie(activity, ".zalvovan.com", cookieName, cookieValue);
    }

    /**
     * Form-style encoding of each byte: space becomes '+', ASCII letters, digits and the
     * characters * - . / _ stay as they are, and every other byte becomes % followed by two
     * upper-case hex digits. The buffer starts at twice the input length and grows as needed.
     */
    public static String urlEncode(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Casting a negative byte to char sign-extends it, for example byte 0xC3 becomes char
            // 0xFFC3; the masks below keep only the low eight bits, so it still encodes as %C3.
            char c = (char) bytes[i];
            switch (c) {
                case ' ':
                    sb.append('+');
                    break;
                case '*':
                case '-':
                case '.':
                case '/':
                case '_':
                    sb.append(c);
                    break;
                default:
                    if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
                        sb.append(c);
                    } else {
                        sb.append('%');
                        // Writes the high nibble, then the low nibble: for '~' (0x7E), (0x7E &
                        // 0xF0) >> 4 = 7 and 0x7E & 0x0F = 14, giving %7E.
                        sb.append(HEX_DIGITS.charAt((c & 0xF0) >> 4));
                        sb.append(HEX_DIGITS.charAt(c & 0x0F));
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and returns the bytes. When isRecycle
     * is true, the bitmap is recycled once compression is done, so the caller must not use it
     * afterwards.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean isRecycle) {

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        if (isRecycle) {
            bitmap.recycle();
        }
        // toByteArray returns a copy of the buffer, so the array stays valid after the stream is
        // closed below.
        byte[] data = bao.toByteArray();

        try {
            bao.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    private static Handler handler_;
    /**
     * Registered lifecycle handler classes in registration order; every dispatch, add and remove
     * locks on this Vector.
     */
    private static Vector<Class<?>> activityHandlerList = new Vector<Class<?>>();

    /**
     * Outcome of requestPermission: Allowed when already granted, Denied when the system says a
     * rationale should be shown, Undefined when a system prompt was started and the answer is
     * still pending.
     */
    public static enum RequestPermissionResult {Undefined, Allowed, Denied}

    /**
     * Checks the grant first. If it is missing and a rationale should be shown, it returns Denied
     * without prompting. Otherwise it asks the system with requestcode and returns Undefined, and
     * the answer arrives later through the activity's permission result callback.
     */
    public static RequestPermissionResult requestPermission(String permission, int requestcode) {

        if (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission) == PermissionChecker.PERMISSION_GRANTED) {
            return RequestPermissionResult.Allowed;
        }

        if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)) {
            return RequestPermissionResult.Denied;
        } else {
            // Activity.requestPermissions exists from API 23, and the dialog is asynchronous, so
            // this method never learns the final answer.
            UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, requestcode);
            return RequestPermissionResult.Undefined;
        }
    }

    /**
     * Requests, in one system call, every listed permission that is neither granted nor flagged
     * for a rationale; if none is left, no request is made. For example, with CAMERA granted,
     * RECORD_AUDIO flagged for a rationale and READ_CONTACTS neither, only READ_CONTACTS is
     * requested.
     */
    public static void requestPermissions(String[] permissions, int requestcode) {

        Vector<String> needPermissions = new Vector<String>();

        for (int i = 0; i < permissions.length; i++) {

            String permission = permissions[i];

            if (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission) == PermissionChecker.PERMISSION_GRANTED) {
                continue;
            }

            // Permissions flagged for a rationale are left out and are never requested here.
            if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)) {
            } else {
                needPermissions.add(permission);
            }
        }

        if (!needPermissions.isEmpty()) {
            String[] permissionsToPass = needPermissions.toArray(new String[0]);
            UnityPlayer.currentActivity.requestPermissions(permissionsToPass, requestcode);
        }
    }

    /**
     * A null intent is ignored; any other intent is handed to the shortcut plugin.
     */
    public static void onShortCut(Intent shortcutIn) {
        if (shortcutIn != null) {
            UnityPluginShortcut.onShortCut(shortcutIn);
        }
    }

    public static void setShortcutItemType(String type) {
        UnityPluginShortcut.SetItemType(type);
    }

    public static String getShortcutItemType() {
        return UnityPluginShortcut.GetItemType();
    }

    /**
     * UnitySendMessage 호출을 단일 스레드 executor 큐에 넣어
     * 항상 동일 스레드에서 순서대로 호출되도록 합니다.
     *
     * 호출에 걸린 시간이 SLOW_SEND_WARN_MS 이상이면 경고 로그를 남깁니다.
     */
    public static void SendMessageToUnity(final String methodName, final String param) {
        // Null becomes an empty string, so both the queued and the synchronous path pass a
        // non-null parameter to Unity.
        final String safeParam = (param != null) ? param : "";
        try {
            unityMessageExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // uptimeMillis does not jump with wall-clock changes, so elapsed covers only
                    // the send. For example, a start of 5000 and an end of 6200 give 1200 ms,
                    // which is at least 1000 and logs the warning.
                    long start = SystemClock.uptimeMillis();
                    try {
                        UnityPlayer.UnitySendMessage(unity_, methodName, safeParam);
                    } catch (Throwable t) {
                        // Failures are logged and kept inside the task, so the next queued message
                        // still runs on the executor.
                        android.util.Log.e(TAG, "SendMessageToUnity failed: " + methodName, t);
                    }
                    long elapsed = SystemClock.uptimeMillis() - start;
                    if (elapsed >= SLOW_SEND_WARN_MS) {
                        android.util.Log.w(TAG, "SendMessageToUnity slow: " + methodName
                                + " waited " + elapsed + "ms for UnityMain");
                    }
                }
            });
        } catch (Throwable t) {
            // 큐에 넣지 못하면 호출 스레드에서 바로 전송
            android.util.Log.e(TAG, "SendMessageToUnity enqueue failed, sending synchronously: " + methodName, t);
            // The fallback runs on the calling thread, so it is not ordered with messages still in
            // the queue, and an exception here propagates to the caller.
            UnityPlayer.UnitySendMessage(unity_, methodName, safeParam);
        }
    }
}
