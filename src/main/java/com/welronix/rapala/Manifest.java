/*
 * Exposes one permission name string constant, nested as Manifest.permission.
 */
package com.welronix.rapala;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.welronix.rapala.permission.C2D_MESSAGE";
	}
}
