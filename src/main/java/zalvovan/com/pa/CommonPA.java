/*
 * Reports how much memory the app's own process uses, in whole megabytes, by asking the system
 * ActivityManager for its total PSS, reached through Unity's current activity.
 */
package zalvovan.com.pa;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class CommonPA
{
    public static long getUsedMemory()
    {
        ActivityManager activityManager =
            (ActivityManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(
                Activity.ACTIVITY_SERVICE);

        // Only this process's id is passed, so the loop below sums one entry per requested pid.
        int[] myMempid = new int[] {android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(myMempid);
        long memSum = 0;
        for (Debug.MemoryInfo mi: memoryInfo)
        {
            memSum += mi.getTotalPss();
        }
        // total PSS is reported in kB; convert to MB
        memSum /= 1024;
        // Integer division truncates, so 1500 kB returns 1.
        return memSum;
    }
}
