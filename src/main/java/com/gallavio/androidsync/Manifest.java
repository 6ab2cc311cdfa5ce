/*
 * Holds the name of the C2D_MESSAGE permission as a string constant.
 */
package com.gallavio.androidsync;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="ma.inwi.cloud.permission.C2D_MESSAGE";
	}
}
