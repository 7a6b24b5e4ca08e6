/*
 * Holds one permission name as a compile-time string constant.
 */
package com.kakao.android.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvovan.mherosgb.permission.C2D_MESSAGE";
    }
}
