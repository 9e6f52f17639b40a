/*
 * Declares the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package fr.bravero.android.universal.welcomesound;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "fr.bravero.android.universal.welcomesound.permission.C2D_MESSAGE";
	}
}
