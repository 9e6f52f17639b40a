package fr.bravero.android.universal.welcomesound;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
