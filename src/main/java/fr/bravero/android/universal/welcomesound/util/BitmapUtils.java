/*
 * Fetches a picture over the network, blocking, and decodes it with BitmapFactory; any failure
 * becomes a logged null.
 */
package fr.bravero.android.universal.welcomesound.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches pictures from the network.
 */
public class BitmapUtils {

	private static final String TAG = "BitmapUtils";

	/**
	 * Fetches a picture over HTTP and decodes it. Blocking: call it off the UI thread.
	 *
	 * @return the decoded picture, or null when the fetch or the decoding fails
	 */
	public static Bitmap loadBitmap(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				is.close();
			}
		} catch (Exception e) {
			// Every exception ends here, including one from a malformed or null url.
			Logger.e(TAG, "loadBitmap(" + url + ") failed", e);
			return null;
		}
	}
}
