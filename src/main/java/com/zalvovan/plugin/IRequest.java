package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A plug-in the session drives: the app lists it in res/xml/nmplugin.xml, the session takes its
 * getInstance() when it is created, then tells it of the session's events and the activity's
 * lifecycle.
 */
public interface IRequest {
    /** The session was created (createSession). */
    void onCreatedSession();

    /** The session got its constants from the server. */
    void onInitializedSession();

    /** A player signed in. */
    void onSignedSession();

    void onUpdatedSession(int state);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);
}
