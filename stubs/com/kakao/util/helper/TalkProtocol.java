// Stand-in for Kakao's SDK check of the talk app (com.kakao.util.helper.TalkProtocol): whether the talk app that holds
// the login screen is installed on the device.
package com.kakao.util.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class TalkProtocol {
    /**
     * Ignores isProjectLogin; checks the package, not Kakao's login activity.
     */
    public static boolean existCapriLoginActivityInTalk(Context context, boolean isProjectLogin) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
