/*
 * Builds SRNativeActivity under Robolectric and checks that it runs with the app's own manifest
 * and merged resources. It must become UnityPlayer.currentActivity and be declared singleTop. The
 * application theme and app name must come from the app's R. A drawable from the Unity library's R
 * must resolve by name in the app package to the same id.
 */
package com.zalvovan.mherosgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SRNativeActivityTest {
    @Test
    public void launcherStartsWithTheAppsManifestAndResources() throws Exception {
        SRNativeActivity activity = Robolectric.buildActivity(SRNativeActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertEquals(R.style.UnityThemeSelector, activity.getApplicationInfo().theme);
        assertEquals("mherosgb", activity.getString(R.string.app_name));
        // Compares ids from two R classes, which agree only if the library's resources were merged
        // into the app.
        assertEquals(com.unity3d.player.R.drawable.shortcut_shop,
                activity.getResources().getIdentifier("shortcut_shop", "drawable", activity.getPackageName()));
    }
}
