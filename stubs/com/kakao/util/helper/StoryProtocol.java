// Stand-in for Kakao's SDK check of the story app (com.kakao.util.helper.StoryProtocol): whether the story app that
// holds the login screen is installed on the device.
package com.kakao.util.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class StoryProtocol {
    /**
     * Ignores isProjectLogin; checks the package, not Kakao's login activity.
     */
    public static boolean existCapriLoginActivityInStory(Context context, boolean isProjectLogin) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.story", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
