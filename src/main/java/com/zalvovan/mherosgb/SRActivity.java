/*
 * Activity that inherits all of its behaviour from UnityPlayerActivity without adding any.
 */
package com.zalvovan.mherosgb;

import com.unity3d.player.UnityPlayerActivity;

public class SRActivity extends UnityPlayerActivity {
}
