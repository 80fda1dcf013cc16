/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.obleria.dulp;

public final class Manifest {
	/**
	 * Nested class groups permission names, referenced as Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission {
		public final static String C2D_MESSAGE="com.obleria.dulp.permission.C2D_MESSAGE";
	}
}
