/*
 * Exposes the same C2D_MESSAGE permission string as com.zalvovan.sdk.Manifest, nested under
 * permission.
 */
package net.zalvovan.m.billing.raven;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvovan.mherosgb.permission.C2D_MESSAGE";
    }
}
