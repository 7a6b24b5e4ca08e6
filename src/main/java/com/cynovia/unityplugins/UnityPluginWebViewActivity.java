/*
 * Gives the story plug-in a static activity slot and a log that puts the class's bracketed name
 * before each message and passes it to the shared log.
 */
package com.cynovia.unityplugins;

import android.app.Activity;

import com.cynovia.common.Log;

/**
 * What the story plug-in reaches of the web view plug-in: its log, and selfActivity, the context
 * its messages would be shown on. Nothing starts a web view activity here, so selfActivity stays
 * null.
 */
public class UnityPluginWebViewActivity {
    public static Activity selfActivity = null;

    public static void Log(String message) {
        Log.Print("[UnityPluginWebViewActivity] " + message);
    }
}
