package com.facebook.applinks;

public final class Manifest {
    public final static class permission {
        /**
         * Holds the same permission name as net.zalvovan.sdk.Manifest's C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="com.zalvovan.mherosgb.permission.C2D_MESSAGE";
    }
}
