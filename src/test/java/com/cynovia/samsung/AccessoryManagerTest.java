/*
 * Tests the manager that lists accessories for a comma-separated list of service ids as JSON. Each
 * test calls t.attach, then Initialize, then idles the main looper before reading GetJson, so
 * posted work has run. Expected tokens are compared as whole fixed strings.
 */
package com.cynovia.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.friends.b.t;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccessoryManagerTest {
    /**
     * The Robolectric application, passed to every Initialize.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initializeListsEachAttachedAccessoryWithItsToken() {
        t.attach("svc.a", "acc.1");
        t.attach("svc.b", "acc.2");
        AccessoryManager manager = new AccessoryManager();

        // Entries are expected in the order the ids appear in the string: svc.a, then svc.b.
        manager.Initialize(context, "svc.a,svc.b");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[{\"CpServiceId\":\"svc.a\",\"AccessoryId\":\"acc.1\",\"Token\":\"2bfacae8-b4a4-33de-b6c6-7058a4dee6fe\"},"
                + "{\"CpServiceId\":\"svc.b\",\"AccessoryId\":\"acc.2\",\"Token\":\"0a50a5aa-971a-34f1-93f3-dc14de1efa19\"}]", manager.GetJson());
    }

    @Test
    public void emptyServiceIdListFailsInitializeAndGivesNoJson() {
        t.attach("svc.e", "acc.e");
        AccessoryManager manager = new AccessoryManager();

        // Log.debug is a static flag, set only around Initialize and turned off again so it does
        // not carry into later tests; the failure line is expected under the Seed9 tag.
        com.cynovia.common.Log.debug = true;
        // A lone comma holds no non-empty id, which is expected to fail Initialize.
        manager.Initialize(context, ",");
        com.cynovia.common.Log.debug = false;
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("Seed9").contains(
                new ShadowLog.LogItem(Log.ERROR, "Seed9", "[AccessoryManager] Initialize Fail.", null)));
        // After a failed Initialize, GetJson gives an empty string, not an empty JSON array.
        assertEquals("", manager.GetJson());
        manager.Destroy();
    }

    @Test
    public void destroyStopsLaterAccessoriesReachingTheList() {
        t.attach("svc.d", "acc.d1");
        AccessoryManager manager = new AccessoryManager();
        manager.Initialize(context, "svc.d");
        shadowOf(Looper.getMainLooper()).idle();

        // Destroy comes before the second attach and idle, so only acc.d1 is expected in the list.
        manager.Destroy();
        t.attach("svc.d", "acc.d2");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[{\"CpServiceId\":\"svc.d\",\"AccessoryId\":\"acc.d1\",\"Token\":\"f197f527-356e-3847-b746-a208b704ba12\"}]", manager.GetJson());
    }
}
