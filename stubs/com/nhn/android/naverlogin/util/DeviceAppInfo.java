// Stand-in for Naver login's DeviceAppInfo (com.nhn.android.naverlogin.util): whether an app is
// installed, asked of the package manager.
package com.nhn.android.naverlogin.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceAppInfo {
    public static boolean isAppExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
