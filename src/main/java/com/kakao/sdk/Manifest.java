/*
 * Exposes one custom permission name as a constant in a nested permission class.
 */
package com.kakao.sdk;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.zalvovan.mherosgb.permission.C2D_MESSAGE";
  }
}
