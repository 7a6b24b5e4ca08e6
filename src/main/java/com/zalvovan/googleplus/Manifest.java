/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.zalvovan.googleplus;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zalvovan.mherosgb.permission.C2D_MESSAGE";
	}
}
