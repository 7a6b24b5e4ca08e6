/*
 * Publishes three dynamic launcher shortcuts that each reopen SRNativeActivity carrying a
 * "shortcutScene" string extra, and forwards that extra to Unity when such an intent arrives.
 * create() builds the shortcuts at most once per process. onNewIntent and onShortCut read the
 * extra, store it in selectShortCut and send it to Unity as OnPerformActionForShortcutItem.
 * GetItemType lets the Unity side read the last stored value later. The lifecycle hooks are empty.
 */
package com.cynovia.unityplugins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import com.zalvovan.mherosgb.SRNativeActivity;
import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class UnityPluginShortcut {
    /**
     * This flag is set before init runs, so if init throws, later create calls still return early
     * and do not retry.
     */
    static boolean isCreated = false;
    /**
     * Holds "0" until SetItemType or onShortCut stores a scene string, and GetItemType returns it
     * as is.
     */
    static String selectShortCut = "0";

    static {
        Log.Print("Created UnityPluginShortcut plugin.");
        // Registers the class with Common.addActivityHandler once, when the class is first loaded.
        Common.addActivityHandler(UnityPluginShortcut.class);
    }

    public static void create()
    {
        if (isCreated) return;

        isCreated = true;
        init();
    }

    public static void onNewIntent(Intent intent) {
        Log.Print(" ShortCut onNewIntent.");
        onShortCut(intent);
    }

    private static void init()
    {
        // init needs UnityPlayer.currentActivity to be non-null, and ShortcutManager only exists
        // on API 25 and above.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        
        // 상점 씬
        Intent intent1 = new Intent(Intent.ACTION_MAIN);
        intent1.addCategory(Intent.CATEGORY_LAUNCHER);
        intent1.setComponent(new ComponentName(activity.getApplicationContext(), SRNativeActivity.class));
        // With SINGLE_TOP, an already-top SRNativeActivity receives this intent through
        // onNewIntent instead of being recreated, which is why the extra is also read on that
        // path.
        intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent1.putExtra("shortcutScene", "22");

        // The id keys the shortcut, so rebuilding with "id1" updates this entry rather than adding
        // a second one.
        ShortcutInfo shop = new ShortcutInfo.Builder(context, "id1")
                .setShortLabel("Shop Scene")
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_shop))
                .setIntent(intent1)
                .build();
        
        // 랭킹 씬
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.setComponent(new ComponentName(activity.getApplicationContext(), SRNativeActivity.class));
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.putExtra("shortcutScene", "121");

        ShortcutInfo ranking = new ShortcutInfo.Builder(context, "id2")
                .setShortLabel("Ranking Scene")
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_mission))
                .setIntent(intent2)
                .build();

        // 영웅 씬
        Intent intent3 = new Intent(Intent.ACTION_MAIN);
        intent3.addCategory(Intent.CATEGORY_LAUNCHER);
        intent3.setComponent(new ComponentName(activity.getApplicationContext(), SRNativeActivity.class));
        intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent3.putExtra("shortcutScene", "7");

        ShortcutInfo hero = new ShortcutInfo.Builder(context, "id3")
                .setShortLabel("Hero Scene")
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_hero))
                .setIntent(intent3)
                .build();

        // setDynamicShortcuts replaces every dynamic shortcut the app already published with
        // exactly these three.
        shortcutManager.setDynamicShortcuts(Arrays.asList(shop, ranking, hero));        
    }

    public static void SetItemType(String tSelectShortCut)
    {   
        Log.Print(" ShortCut SetItemType : " + tSelectShortCut);
        selectShortCut = tSelectShortCut;
    }

    public static String GetItemType()
    {
        Log.Print(" ShortCut GetItemType : " + selectShortCut);
        return selectShortCut;
    }

    /**
     * A null intent, no extras, or no "shortcutScene" extra leaves selectShortCut unchanged and
     * sends nothing. For example, an intent carrying "22" stores "22" and sends "22" to Unity.
     */
    public static void onShortCut(Intent it)
    {   
        if (it == null) return;

        Bundle bundle = it.getExtras();

        if (bundle == null)  return;

		String scene = bundle.getString("shortcutScene");

        if (scene != null)
        {   
            UnityPluginShortcut.SetItemType(scene);
            Common.SendMessageToUnity("OnPerformActionForShortcutItem", scene);
        }
    }

    public static void onStart()
    {
    }

    public static void onResume()
    {
    }

    public static void onPause()
    {
    }

    public static void onDestroy()
    {
    }

}
