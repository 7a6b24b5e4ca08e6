/*
 * Every method is a default with an empty body, so a plug-in overrides only the events it needs;
 * CommonLog, for one, overrides just onSignedSession. A plug-in reached through the session gets
 * both its session events and the activity's lifecycle calls through this one type.
 */
package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A plug-in the session drives: the app lists it in res/xml/nmplugin.xml, the session takes its
 * getInstance() when it is created, then tells it of the session's events and the activity's
 * lifecycle. Each event does nothing unless the plug-in overrides it.
 */
public interface IRequest {
    /** The session was created (createSession). */
    default void onCreatedSession() {
    }

    /** The session got its constants from the server. */
    default void onInitializedSession() {
    }

    /** A player signed in. */
    default void onSignedSession() {
    }

    default void onUpdatedSession(int state) {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onDestroy() {
    }

    default void onConfigurationChanged(Configuration newConfig) {
    }
}
