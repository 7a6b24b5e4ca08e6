/*
 * Extends Unity's player activity so the game's Java plugins see the activity's events. Most
 * callbacks run super first and then the matching Common call, but onDestroy calls Common first,
 * so plugins are destroyed before the player's own teardown. onCreate marks startup timing and
 * sets up logging before super, then hands the launch intent to Common.onShortCut and creates the
 * security plugin last. Permission results go to both UnityPluginCommon and UnityPluginZalvovanS,
 * so each must pick out its own request codes.
 */
package com.zalvovan.mherosgb;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.cynovia.common.StartupTiming;
import com.cynovia.unityplugins.UnityPluginCommon;
import com.cynovia.unityplugins.UnityPluginZalvovanS;
import com.cynovia.unityplugins.UnityPluginZalvovanSecurity;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: the Unity player, with the plugins' lifecycle forwarded to them. Common
 * fans the lifecycle, new intents (a shortcut's among them), activity results and the back key out
 * to the plugins that registered with it; the launch intent's shortcut goes to Common.onShortCut;
 * permission results and configuration changes go straight to the plugins that take them, and
 * touches to the security plugin.
 */
public class SRNativeActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marked before super.onCreate, so the measured time includes the Unity player's own
        // start.
        StartupTiming.mark("java.onCreate");
        Log.onCreate(this);
        super.onCreate(savedInstanceState);
        Common.onCreate();
        // Only the launch intent is read here; later intents reach Common through onNewIntent.
        Common.onShortCut(getIntent());
        UnityPluginZalvovanSecurity.create(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Common.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Common.onStop();
    }

    @Override
    protected void onDestroy() {
        Common.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent after this point.
        setIntent(intent);
        Common.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Common.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Common.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Common returns true when a plugin has consumed the key; only otherwise does the default
        // back handling run.
        if (!Common.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnityPluginCommon.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnityPluginZalvovanS.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UnityPluginZalvovanS.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Called before dispatch, so the security plugin sees every touch, even one a view
        // consumes, and the dispatch result is unchanged.
        UnityPluginZalvovanSecurity.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Passed on for every change, whether focus was gained or lost.
        StartupTiming.markFirstWindowFocus(hasFocus);
    }
}
