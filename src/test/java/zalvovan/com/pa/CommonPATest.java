/*
 * Checks that CommonPA.getUsedMemory, called through Game.call after Game.start, reports the
 * process's PSS in whole megabytes, with a shadow ActivityManager that gives fixed memory figures.
 */
package zalvovan.com.pa;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.os.Debug;

import com.cynovia.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommonPATest.ProcessMemory.class)
public class CommonPATest {

    /** The Android host's memory figures for this process (Robolectric has none): 30 MB of PSS, in kB. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 12 * 1024;
            info.nativePss = 10 * 1024;
            // The three add up to 31232 kB, which is 30.5 MB; the expected 30 means the fraction
            // is cut off, not rounded.
            info.otherPss = 8 * 1024 + 512;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    public void usedMemoryIsTheProcessPssInWholeMegabytes() throws Exception {
        Game.start();
        assertEquals(30L, Game.call("zalvovan.com.pa.CommonPA.getUsedMemory"));
    }
}
