/*
 * A thin pass-through to android.util.Log at info and error levels; the overloads without a tag
 * use WelcomeSoundApplication.TAG.
 */
package fr.bravero.android.universal.welcomesound.util;

import android.util.Log;

import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;

/**
 * Writes through android.util.Log, with the application tag where none is given.
 */
public class Logger {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String msg) {
		// Gives the same output as i(tag, msg), under the application-wide tag.
		i(WelcomeSoundApplication.TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void e(String msg, Throwable t) {
		e(WelcomeSoundApplication.TAG, msg, t);
	}
}
