// Stand-in for the resource class of Kakao's SDK library (com.kakao.sdk.R): the layout it names is the app's own.
package com.kakao.sdk;

public final class R {
    public static final class layout {
        public static int seed9_empty_activity = com.zalvovan.mherosgb.R.layout.seed9_empty_activity;
    }
}
