/*
 * Static entry points for WeChat messaging that only log an "Unsupported" notice and return false;
 * class loading runs the static block, which logs and registers the class through
 * Common.addActivityHandler.
 */
package com.cynovia.unityplugins;

import com.cynovia.common.Common;
import com.cynovia.common.Log;

public class UnityPluginWechatOpenApi {
    static {
        Log.Print("Created Wechat plugin.");
        Common.addActivityHandler(UnityPluginWechatOpenApi.class);
    }

    /**
     * Empty body, but calling it triggers class initialization, so the static block runs once.
     */
    public static void create() {
    }

    /**
     * Ignores its arguments; false tells the caller nothing was sent.
     */
    public static boolean sendMessage(String msgText) {
        Log.Print("* Unsupported: SendMessage");
        return false;
    }

    public static boolean postImageOnTimeline(String imagePath, String title, String messageTitle) {
        Log.Print("* Unsupported: PostImageOnTimeline");
        return false;
    }

    public static boolean postTextOnTimeline(String msgText, String messageTitle) {
        Log.Print("* Unsupported: PostTextOnTimeline");
        return false;
    }
}
