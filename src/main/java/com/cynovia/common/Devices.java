/*
 * Returns the device name by passing straight through to the SDK utility; nothing is cached here.
 */
package com.cynovia.common;

import net.zalvovan.util.Utils;

/**
 * The device's name, as the SDK writes it in its logs ("Manufacturer Model").
 */
public class Devices {

    public static String getDeviceName() {
        return Utils.getDeviceModelName();
    }
}
