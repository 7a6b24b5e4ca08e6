/*
 * Public helpers that log each call and its return value. getNMDeviceKey reads the Android ID
 * through the session's application context and returns null until a session exists. getTimeZone
 * returns Utils.getTimeZoneOnLog unchanged.
 */
package net.zalvovan;

import android.content.Context;

import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.Utils;

/**
 * 그외 Util 들..
 */
public class Util {

    private static final String TAG = Util.class.getName();

    /**
     * Zalvovan 디바이스 키를 반환한다.
     * <p/>
     * 내부적으로 Android ID가 사용되어 진다.
     *
     * @return zalvovan 단말기의 식별자
     */
    public static String getNMDeviceKey() {
        Log.APICalled("String Util.getNMDeviceKey()", null);
        Context context = SessionImpl.getInstance().getApplicationContext();
        // A null context means SessionImpl has none yet. The return is then logged and returned as
        // null.
        if (context == null) {
            Log.e(TAG, "context is null");
            Log.w(TAG, "Maybe Session.createSession(Activity activity) not called");
            Log.APIReturn("String Util.getNMDeviceKey()", null);
            return null;
        }

        String id = Utils.getAndroidID(context);

        String logString = "NMDeviceKey : " + id;

        Log.d(TAG, logString);
        Log.APIReturn("String Util.getNMDeviceKey()", logString);

        return id;
    }

    /**
     * 현재 TimeZone 정보를 반환한다.
     *
     * @return Time Zone 정보
     */
    public static String getTimeZone() {
        Log.APICalled("String Util.getTimeZone()", null);
        String timeZone = Utils.getTimeZoneOnLog();
        String logString = "timeZone : " + timeZone;

        Log.d(TAG, logString);
        Log.APIReturn("String Util.getTimeZone()", logString);

        return timeZone;
    }
}
