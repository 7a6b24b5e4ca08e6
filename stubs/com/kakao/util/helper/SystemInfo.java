// Stand-in for Kakao's SDK system info (com.kakao.util.helper.SystemInfo): the "KA" header that describes the device
// and the app, made from the context given to initialize.
package com.kakao.util.helper;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class SystemInfo {
    private static String kaHeader;

    public static void initialize(Context context) {
        kaHeader = "os/android-" + Build.VERSION.SDK_INT + " lang/" + Locale.getDefault().toLanguageTag()
                + " device/" + Build.MODEL + " android_pkg/" + context.getPackageName();
    }

    public static String getKAHeader() {
        return kaHeader;
    }
}
