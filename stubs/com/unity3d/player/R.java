// Stand-in for the Unity engine's generated R (com.unity3d.player): the drawables that the shortcut plugin
// names. The ids are kept by src/main/res/values/public.xml, which packages placeholders under them.
package com.unity3d.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int shortcut_shop = 0x7f0700b0;
        public static int shortcut_mission = 0x7f0700b1;
        public static int shortcut_hero = 0x7f0700b2;

        private drawable() {}
    }
}
