/*
 * Publishes one permission name as a compile-time string constant.
 */
package net.zalvovan.sdk;

public final class Manifest {
    public final static class permission {
        /**
         * The compiler copies this constant's value into any class that references it.
         */
        public static final String C2D_MESSAGE="com.zalvovan.mherosgb.permission.C2D_MESSAGE";
    }
}
