package com.zalvovan.mherosgb;

import android.os.Bundle;

import com.cynovia.common.StartupTiming;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: the Unity player, with the plugins' lifecycle forwarded to them.
 */
public class SRNativeActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StartupTiming.mark("java.onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        StartupTiming.markFirstWindowFocus(hasFocus);
    }
}
