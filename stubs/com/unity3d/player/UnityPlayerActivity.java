// Stand-in for the Unity engine's UnityPlayerActivity (com.unity3d.player). Unity is not rebuilt here:
// this is a plain Activity that makes itself UnityPlayer.currentActivity, as the engine's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    /**
     * Unlike Unity's, builds no player view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
