package com.zalvovan.mherosgb;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalvovan.mherosgb";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final String VERSION_NAME = "9.9.1";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 232639;
}
