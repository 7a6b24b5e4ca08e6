// Stand-in for Tencent MSDK's EPlatform (com.tencent.msdk.consts): the platform (QQ or WeChat) of a
// login or a query, as the int the MSDK results carry.
package com.tencent.msdk.consts;

public enum EPlatform {
    ePlatform_None(0),
    ePlatform_Weixin(1),
    ePlatform_QQ(2);

    private final int value;

    EPlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }

    /** The platform of an int; ePlatform_None for an int of no platform. */
    public static EPlatform getEnum(int value) {
        for (EPlatform platform : values()) {
            if (platform.value == value) {
                return platform;
            }
        }
        return ePlatform_None;
    }
}
